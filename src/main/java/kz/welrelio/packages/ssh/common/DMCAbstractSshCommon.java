package kz.welrelio.packages.ssh.common;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.error.DMCError;
import kz.welrelio.packages.json.DMCJson;
import kz.welrelio.packages.utils.DMCSleep;

/**
 * Common-методы для SSH.
 */
public abstract class DMCAbstractSshCommon {

    private Properties properties = null;
    private JSch sch = null;
    private Session session = null;
    private ChannelExec channel = null;

    private String host = null;
    private int port = 0;
    private String user = null;
    private String password = null;

    private int connectTimeOut = 0;

    private StringBuilder outputBuffer = null;
    private StringBuilder errorBuffer = null;

    /**
     * Конструктор.
     *
     * @param host - ip адресс сервера
     * @param user - пользователь сервера
     * @param password - пароль пользователя, для входа на сервер
     */
    public DMCAbstractSshCommon(String host, String user, String password) {

        this.host = host;
        this.user = user;
        this.password = password;

        // The port comes from the system property dmc.ssh.port. When the property is missing or
        // not an integer, 22 is used.
        port = Integer.getInteger("dmc.ssh.port", 22); // по умолчанию

        properties = new Properties();
        // With strict checking, connect fails unless the server's key is already in the known
        // hosts list.
        properties.put("StrictHostKeyChecking", "yes");

        sch = new JSch();

        // One buffer per object, cleared at the start of each executeCommand.
        errorBuffer = new StringBuilder();
    }

    /**
     * Устанавливает timeout для подключения к серверу.
     * <p>
     * Значение по умолчанию - 0.
     *
     * @param connectTimeOut
     * @return DMCAbstractSshCommon
     */
    protected DMCAbstractSshCommon setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
        return this;
    }

    /**
     * Отладочный буфер для отслеживания вывода.
     * <p>
     * По умолчанию не используется - null.
     * <p>
     * Если необходимо использовать, то нужно обязательно инициализировать вызвав: {@link DMCAbstractSshCommon#setOutput(StringBuilder)}.
     *
     * @return StringBuilder
     */
    public StringBuilder getOutput() {
        return outputBuffer;
    }

    /**
     * Инициализация отладочного буфера для отслеживания вывода.
     * <p>
     * По умолчанию не используется - null.
     *
     * @param out - StringBuilder
     * @return DMCAbstractSshCommon
     */
    public DMCAbstractSshCommon setOutput(StringBuilder out) {
        this.outputBuffer = out;
        return this;
    }

    /**
     * Подключение к серверу с помощью ssh.
     *
     * @throws JSchException
     */
    public void connect() throws JSchException {
        // Known hosts are loaded only when this file exists. Otherwise, strict checking leaves no
        // host accepted.
        File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (knownHosts.isFile()) {
            sch.setKnownHosts(knownHosts.getPath());
        }
        session = sch.getSession(user, host, port);
        // In JSch a timeout of 0 means no limit.
        session.setTimeout(connectTimeOut); // Default timeout - 0
        session.setPassword(password);
        session.setConfig(properties);
        session.connect();
    }

    /**
     * Возвращает информацию о текущем состоянии подключения к серверу.
     *
     * @return true если подключение есть, false - подключение отсутствует.
     */
    public boolean isConnected() {

        if (session != null) {
            return session.isConnected();
        }
        return false;
    }

    /**
     * Отключение от сервера.
     *
     * @throws IOException
     * @throws JSchException
     */
    public void disconnect() throws IOException, JSchException {
        addLogFile("Закрытие SSH сессии...");
        // connect must have been called first, because session is null before it.
        session.disconnect();
        addLogFile("SSH сессия закрыта...");
    }

    /**
     * Выполнение команды удаленно, по средствам ssh.
     *
     * @param command - текст команды
     * @throws IOException
     * @throws JSchException
     * @return DMCJson
     */
    public DMCJson executeCommand(String command) throws IOException, JSchException {

        // Sentinel returned when the channel never reaches getExitStatus.
        int _exitStatus = -100000000;
        InputStream outputStream = null;
        InputStream errorStream = null;
        errorBuffer.setLength(0);                 // ошибки только этой команды

        try {
            DMCSleep _sleep = new DMCSleep();

            addLogFile(DMCConsoleColors.colorGreenText("Открытие SSH канала..."));
            channel = (ChannelExec) session.openChannel("exec");
            addLogFile(DMCConsoleColors.colorGreenText("SSH канал открыт..."));

            channel.setInputStream(null);//Передаем нулл в качестве значения потока ввода
            channel.setOutputStream(System.out);//Передаем стандартный поток вывода
            channel.setErrStream(new ByteArrayOutputStream());//Устанавливаем стрим для ошибок

            // JSch expects the streams to be obtained before channel.connect, otherwise early
            // output can be lost.
            outputStream = channel.getInputStream();
            errorStream = channel.getErrStream();

            BufferedReader outputLog = new BufferedReader(new InputStreamReader(outputStream, "UTF-8"));
            BufferedReader errorLog = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));

            channel.setCommand(command);

            addLogFile("Запуск...");
            // Waits at most 5000 ms for the channel to open.
            channel.connect(5000);
            addLogFile("Запуск произведен запущено...");

            // поток ошибок читается одновременно с выводом: заполненный канал ошибок не останавливает команду
            Thread _errorReader = new Thread(() -> {
                try {
                    errorOutput(errorLog);
                } catch (IOException e) {
                    errorBuffer.append(DMCError.get().getFullErrorText(e));
                }
            });
            _errorReader.start();

            String line = null;
            // readLine blocks until the channel closes its output, so this loop normally runs
            // once.
            while (!channel.isClosed()) {
                standardOutput(outputLog);
            }

            // Waits for stderr to reach end of stream, so errorBuffer is complete before the
            // result is built.
            _errorReader.join();

            addLogFile("Статус канала channel.isClosed: " + channel.isClosed());

            while (!channel.isClosed()) {
                addLogFile(DMCConsoleColors.colorYellowText("Ожидание закрытия SSH канала (time-out: 1 секунда)..."));
                _sleep.sleep(1);
            }

            // JSch returns -1 until the channel has closed, which the loop above waits for.
            _exitStatus = channel.getExitStatus();

            addLogFile("Код завершения выполнения через SSH: " + _exitStatus);

            addLogFile(DMCConsoleColors.colorGreenText("Закрытие SSH канала..."));
            channel.disconnect();
            addLogFile(DMCConsoleColors.colorGreenText("SSH канал закрыт..."));

        } catch (Exception e) {
            addLogErrorFile(DMCConsoleColors.colorRedText("Exception: Ошибка выполнения запуска: " + DMCError.get().getFullErrorText(e)));
            errorBuffer.append(DMCError.get().getFullErrorText(e));
        } catch (Throwable e) {
            addLogErrorFile(DMCConsoleColors.colorRedText("Throwable: Ошибка выполнения запуска: " + DMCError.get().getFullErrorText(e)));
            errorBuffer.append(DMCError.get().getFullErrorText(e));
        } finally {

            try {
                if (channel != null) channel.disconnect();
                outputStream.close();
                errorStream.close();
            } catch (Exception e) {
                errorBuffer.append(DMCError.get().getFullErrorText(e));
            }

            // Returning from finally means the result is returned even when the log calls in the
            // catch blocks throw.
            DMCJson jsonObject = new DMCJson();
            jsonObject.addJsonParam("exit-code", _exitStatus)
                    .addJsonParam("error-text", errorBuffer.toString());

            return jsonObject;
        }
    }

    /**
     * Добавление текста в файл лога
     * @param log
     * @throws IOException
     */
    protected abstract void addLogFile(String log) throws IOException;
    /**
     * Добавление текста в error log-файл запуска потока.
     * @param logError
     * @throws IOException
     */
    protected abstract void addLogErrorFile(String logError) throws IOException;
    /**
     * Закрытие файлов логов
     * @throws IOException
     */
    protected abstract void closeLogFile() throws IOException;

    /**
     * Reads until end of stream. Lines are copied to outputBuffer only when setOutput was called.
     */
    private void standardOutput(BufferedReader outputLog) throws IOException {

        String line = null;

        if(outputBuffer == null) {
            while ((line = outputLog.readLine()) != null) {
                addLogFile("LOG-OUT: " + line);
            }
        } else {
            while ((line = outputLog.readLine()) != null) {
                addLogFile("LOG-OUT: " + line);
                outputBuffer.append(line+"\n");
            }
        }
    }

    /**
     * Runs on the separate reader thread started in executeCommand.
     */
    private void errorOutput(BufferedReader errorOutputLog) throws IOException {

        String line = null;

        while ((line = errorOutputLog.readLine()) != null) {
            errorBuffer.append("ERROR-LOG-OUT: " + line + "\n");
        }

    }
}
