/*
 * Runs small shell scripts through DMCProgrammRunner and checks exit codes, captured output and
 * error text, the JSON block between marker lines, and log forwarding. The runner receives a
 * controller stub that records each controllerLog call in a list, so tests can count what was
 * forwarded. Scripts are written into the temporary folder and started with sh.
 */
package kz.welrelio.packages;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.interfaces.IDMCController;
import kz.welrelio.packages.programmrunner.DMCProgrammRunner;

/** Запуск локальных программ */
class ProgrammRunnerTest {

    @TempDir
    Path dir;

    // DMCCommonController/DMCSpark пишут лог только через конфигурационную БД или socket-сервер
    private final List<String> log = new ArrayList<>();
    /**
     * The stub records each call as "STATUS_NAME:message" and returns null.
     */
    private final IDMCController controller = new IDMCController() {
        @Override
        public <T> T controllerLog(DMCStatuses status, String mess) {
            log.add(status.name() + ":" + mess);
            return null;
        }
    };

    /**
     * Files.writeString returns the path it wrote, so the result is the command "sh <script
     * path>".
     */
    private String script(String name, String text) throws Exception {
        return "sh " + Files.writeString(dir.resolve(name), text);
    }

    @Test
    void exitCodeOutputJsonAndSendLog() throws Exception {
        String cmd = script("work.sh", "echo start\necho '#JSON-START#'\necho '{\"rows\":5}'\necho '#JSON-END#'\n"
                + "echo 'SEND-LOG:loaded 5 rows'\nexit 3\n");
        DMCProgrammRunner runner = new DMCProgrammRunner(controller);

        // The exit code comes back as 3. The SEND-LOG: line is forwarded as LOG_INFO without its
        // prefix, and the text between the #JSON-START# and #JSON-END# lines is kept for
        // getPythonJson.
        assertEquals(3, runner.runProgrammAndWaitWithOutLog(cmd));
        assertTrue(runner.getOutput().toString().startsWith("start\n"));
        assertEquals("{\"rows\":5}", runner.getPythonJson().trim());
        assertEquals(List.of("LOG_INFO:loaded 5 rows"), log);

        // без передачи в лог: тот же код возврата и вывод
        assertEquals(3, runner.runProgrammAndWait(cmd));
        // Here the SEND-LOG line stays in plain output, and the list still holds only the entry
        // from the first run.
        assertTrue(runner.getOutput().toString().contains("SEND-LOG:loaded 5 rows"));
        assertEquals(1, log.size());
        // A script without markers must reset getPythonJson to null, so JSON from an earlier run
        // is not carried over.
        assertEquals(0, runner.runProgrammAndWait(script("plain.sh", "echo no json\n")));
        assertNull(runner.getPythonJson());
    }

    @Test
    void errorStreamOfWaitedAndAsyncPrograms() throws Exception {
        DMCProgrammRunner runner = new DMCProgrammRunner(controller);
        // Standard error is captured separately, and its trailing newline is trimmed.
        assertEquals(1, runner.runProgrammAndWait(script("err.sh", "echo boom >&2\nexit 1\n")));
        assertEquals("boom", runner.getError());

        long start = System.currentTimeMillis();
        // runProgrammAsync must return before the one-second sleep ends, yet getError must still
        // yield "late", so getError waits for the program's error output to finish.
        runner.runProgrammAsync(script("async.sh", "sleep 1\necho late >&2\n"));
        assertTrue(System.currentTimeMillis() - start < 1000, "async must not wait for the program");
        assertEquals("late", runner.getError());
    }

    @Test
    void largeOutputsDoNotStopThePrograms() throws Exception {
        DMCProgrammRunner runner = new DMCProgrammRunner(controller);
        // The preemptive 30-second limit turns a hang, such as a child blocked on a full pipe,
        // into a test failure.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // поток ошибок больше буфера канала, пока читается вывод
            assertEquals(0, runner.runProgrammAndWait(script("noisy.sh", "head -c 300000 /dev/zero | tr '\\0' e >&2\necho '#JSON-START#{}'\n")));
            // All 300000 'e' bytes on standard error must arrive. A start marker without an end
            // marker gives null JSON.
            assertEquals(300000, runner.getError().length());
            assertNull(runner.getPythonJson());

            // асинхронный запуск: непрочитанный вывод не останавливает программу
            Path marker = dir.resolve("marker");
            // 300000 zero bytes on standard output are never read, yet the marker must exist once
            // getError returns, which shows the script ran to its end.
            runner.runProgrammAsync(script("loud.sh", "head -c 300000 /dev/zero\ntouch " + marker + "\n"));
            assertEquals("", runner.getError());
            assertTrue(Files.exists(marker));
        });
    }
}
