package kz.welrelio.packages.programmrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import kz.welrelio.packages.enums.DMCStatuses;
import kz.welrelio.packages.interfaces.IDMCController;

/**
 * Пакет для запуска программ
 *
 */
public class DMCProgrammRunner {

    /**
     * One instance is created on the first get call. A controller passed to a later get is
     * ignored.
     */
    private static DMCProgrammRunner ourInstance = null;                        // Переменная для данного класса
    private StringBuilder outputBuilder = null;                                 // Выходной StringBuilder
    private List<String> listCommand = null;                                    // Список параметров команды
    private ProcessBuilder pb = null;                                           // Объект ProcessBuilder
    private Process execProgramm = null;                                        // Объект класса Process
    private IDMCController iController = null;
    private InputStream errorStream = null;
    private FutureTask<String> errorText = null;                                // Текст ErrorStream, читаемый отдельным потоком


    /**
     * Конструктор
     */
    public DMCProgrammRunner(IDMCController iController){
        listCommand = new ArrayList<String>();
        pb = new ProcessBuilder();
        outputBuilder = new StringBuilder();
        this.iController = iController;
    }

    /**
     * Конструктор
     */
    public DMCProgrammRunner(){
        listCommand = new ArrayList<String>();
        pb = new ProcessBuilder();
        outputBuilder = new StringBuilder();
    }


    /**
     * Метод, возвращающий данный экземпляр
     *
     * @return Экземпляр данного класса
     */
    public static DMCProgrammRunner get(IDMCController iController){
        if(ourInstance==null){
            synchronized (DMCProgrammRunner.class){
                ourInstance = new DMCProgrammRunner(iController);
            }
        }
        return ourInstance;
    }


    /**
     * Метод, возвращающий данный экземпляр
     *
     * @return Экземпляр данного класса
     */
    public static DMCProgrammRunner get() {
        if (ourInstance == null) {
            synchronized (DMCProgrammRunner.class) {
                ourInstance = new DMCProgrammRunner();
            }
        }
        return ourInstance;
    }


    /**
     * Для перехвата вывода из консоли
     * Нужен для получения информации о статусе запущенной программы (после вызова метода runProgramm())
     *
     * @return StringBuilder с данными с консоли
     */
    public StringBuilder getOutput(){
        return outputBuilder;
    }

    /**
     * Метод для запуска программы и ожидания завершения
     *
     * @param programmName полный путь к программе
     * @return int статус завершения
     * @throws IOException
     * @throws InterruptedException
     */
    public int runProgrammAndWait(String programmName) throws IOException, InterruptedException {
        // Stdout is read to the end before waitFor, so the child cannot block on a full output
        // pipe.
        return runProgramm(programmName, true).waitFor().exitStatus();
    }

    /**
     * Same as runProgrammAndWait, but lines containing SEND-LOG: are also passed to the
     * controller.
     */
    public int runProgrammAndWaitWithOutLog(String programmName) throws Exception {
        return runProgrammWithOutLog(programmName, true).waitFor().exitStatus();
    }

    /**
     * Метод запуска программы без ожидания потока и без чтения её вывода
     *
     * @param programmName полный путь к программе
     * @throws IOException
     * @throws InterruptedException
     */
    public void runProgrammAsync(String programmName) throws IOException, InterruptedException {
        // Stdout is discarded and stderr is drained by a daemon thread, so this returns as soon as
        // the process starts.
        runProgramm(programmName, false);
    }

    /**
     * Метод возвращающий ошибки из потока
     *
     * @return String текст из ErrorStream
     * @throws IOException
     */
    public String getError() throws IOException {
        try {
            // Blocks until the program closes stderr. Before any run, errorText is null.
            return errorText.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException(e);
        }
    }

    /**
     * Чтение ErrorStream до конца: идёт отдельным потоком, пока читается вывод, чтобы программа не встала на полном канале ошибок
     *
     * @param errorStream поток ошибок программы
     * @return String текст из ErrorStream
     * @throws IOException
     */
    private String readError(InputStream errorStream) throws IOException {
        BufferedReader _errorStream = new BufferedReader(new InputStreamReader(errorStream));
        StringBuilder _stringBuilder =new StringBuilder();
        String line = null;
        while ( (line = _errorStream.readLine()) != null) {
            // Lines are joined without separators, e.g. "a" and "b" give "ab".
            _stringBuilder.append(line);
        }
        return _stringBuilder.toString();
    }

    /**
     * Запуск чтения ErrorStream запущенной программы отдельным потоком (результат - getError())
     */
    private void startErrorReader() {
        // A local copy ties the reader to this run's stream, even if a later run replaces the
        // field.
        InputStream _errorStream = errorStream;
        errorText = new FutureTask<>(() -> readError(_errorStream));
        Thread _errorReader = new Thread(errorText);
        // Daemon, so a reader still waiting on stderr does not keep the JVM alive.
        _errorReader.setDaemon(true);
        _errorReader.start();
    }

    /**
     * Метод для вызова запуска программы. Сохраняет поток ошибок, а строки вывода с меткой SEND-LOG:
     * передаёт в контроллер
     *
     * @param programmName имя программы / полный путь к программе
     * @return Объект данного класса
     */
    private DMCProgrammRunner runProgrammWithOutLog(String programmName, boolean isConsoleOut) throws Exception {
        boolean _isFoundError = false;              // Переменная для установки ошибки
        listCommand.clear();                        // Очистка списка перед новым запуском
        outputBuilder.setLength(0);                 // Очистка StringBuilder от предыдущих данных
        // Split on single spaces: an argument cannot contain a space, and double spaces produce
        // empty arguments.
        String[] _params = programmName.split(" "); // Массив параметров команды

        for(String _param : _params){               // цикл сборки программы
            listCommand.add(_param);
        }
        pb.command(listCommand);                                                            // Установка команд в объект ProcessBuilder
        // The shared ProcessBuilder is reconfigured on every run, so no setting carries over from
        // the previous call.
        pb.redirectOutput(isConsoleOut ? ProcessBuilder.Redirect.PIPE : ProcessBuilder.Redirect.DISCARD); // Непрочитанный вывод не должен останавливать программу
        execProgramm = pb.start();                                                          // Активация запуска программы
        errorStream = execProgramm.getErrorStream();
        startErrorReader();
        if (isConsoleOut) {
            BufferedReader inputStream = new BufferedReader(new InputStreamReader(execProgramm.getInputStream())); // Вывод результата из консоли
            String line;
            System.out.println("============================================================================");
            while ((line = inputStream.readLine()) != null) {                                    // Цикл вывода в консоль StringBuilder
                outputBuilder.append(line + "\n");   // outputBuilder можно вызвать из основного процесса работы класса
                if (line.matches(".*SEND-LOG:.*") && iController != null) {
                    // substring(9) drops the nine characters of "SEND-LOG:", e.g. "SEND-LOG:done"
                    // gives "done". This holds only when the tag starts the line. Without a
                    // controller from the constructor, nothing is forwarded.
                    iController.controllerLog(DMCStatuses.LOG_INFO, line.substring(9));
                }
                System.out.println("inputStream: " + line);
            }
            System.out.println("============================================================================");
        }
        return this;    // Возврат данного объекта
    }

    /**
     * Метод для вызова запуска программы
     *
     * @param programmName имя программы / полный путь к программе
     * @return Объект данного класса
     */
    @Deprecated
    public DMCProgrammRunner runProgramm(String programmName) throws IOException, InterruptedException {
        return runProgramm(programmName, true);
    }

    /**
     * Метод для вызова запуска программы
     *
     * @param programmName имя программы / полный путь к программе
     * @return Объект данного класса
     */
    private DMCProgrammRunner runProgramm(String programmName, boolean isConsoleOut) throws IOException, InterruptedException {
        boolean _isFoundError = false;              // Переменная для установки ошибки
        listCommand.clear();                        // Очистка списка перед новым запуском
        outputBuilder.setLength(0);                 // Очистка StringBuilder от предыдущих данных
        String[] _params = programmName.split(" "); // Массив параметров команды

        for(String _param : _params){               // цикл сборки программы
            listCommand.add(_param);
        }
        pb.command(listCommand);                                                            // Установка команд в объект ProcessBuilder
        pb.redirectOutput(isConsoleOut ? ProcessBuilder.Redirect.PIPE : ProcessBuilder.Redirect.DISCARD); // Непрочитанный вывод не должен останавливать программу
        execProgramm = pb.start();                                                          // Активация запуска программы
        errorStream = execProgramm.getErrorStream();
        startErrorReader();
        if (isConsoleOut) {
            BufferedReader inputStream = new BufferedReader(new InputStreamReader(execProgramm.getInputStream())); // Вывод результата из консоли
            String line;
            System.out.println("============================================================================");
            while ((line = inputStream.readLine()) != null) {                                    // Цикл вывода в консоль StringBuilder
                outputBuilder.append(line + "\n");   // outputBuilder можно вызвать из основного процесса работы класса
                System.out.println("inputStream: " + line);
            }
            System.out.println("============================================================================");
        }
        return this;    // Возврат данного объекта
    }


    /**
     * Ожидание завершения запущенной программы
     *
     * @throws InterruptedException
     */
    private DMCProgrammRunner waitFor() throws InterruptedException {
        // Must follow a run; before the first run execProgramm is null.
        execProgramm.waitFor();
        return this;
    }


    /**
     * Метод для получения кода завершения запущенной программы
     * Вызывать исключительно после завершения программы
     *
     * @return код возврата (выполнения) программы (0 - успешно, 1... - ошибка)
     */
    private int exitStatus(){
        // Process.exitValue throws IllegalThreadStateException while the process is still running.
        return execProgramm.exitValue();  // Метод возвращающий код завершения
    }


    /**
     * Возвращает JSON если он появился в выводной строке после вызова Python скрипта например.
     *
     * @return String JSON или null, если его нет.
     */
    public String getPythonJson(){
        // Returns the text between the first start and first end markers, e.g.
        // "x#JSON-START#{"a":1}#JSON-END#" gives {"a":1}. Newlines from outputBuilder stay inside.
        // If the end marker comes before the start marker, substring throws.
        int _sl = "#JSON-START#".length();
        int _el = "#JSON-END#".length();

        String _outputString = outputBuilder.toString();

        if (_outputString.indexOf("#JSON-START#")>=0 && _outputString.indexOf("#JSON-END#")>=0) {
            long _jsonS = _outputString.indexOf("#JSON-START#")+_sl;
            long _jsonE = _outputString.indexOf("#JSON-END#");

            // Both positions come from indexOf, so they fit in an int.
            String _jsonString = _outputString.substring(Integer.parseInt(String.valueOf(_jsonS)), Integer.parseInt(String.valueOf(_jsonE)));
            return _jsonString;
        } else {
            return null;
        }
    }

}
