/*
 * Checks whether a service on a given host is reachable by keeping a TCP connection to its port
 * 9191 open and probing it with a short read. isConnected connects only when the connection is not
 * marked live, then calls waitIsConnected, whose result becomes the new state. setHost must be
 * called first, because connect uses the stored host. listen and aceptClient open a server socket
 * on the same port locally.
 */
package kz.welrelio.packages.sac;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DMCServiceAvailabilityChecker {

    /**
     * A probe on a live but silent connection blocks for this long, two seconds, before it counts
     * as alive.
     */
    private final int _timeOut = 2000;                        // Таймаут чтения из сокета, 2с
    private ServerSocket _server = null;                      // Объект класса ServerSocket
    private Socket _socket = null;                            // Объект класса Socket
    private DataOutputStream _writeData = null;               // Объект класса DataOutputStream
    private DataInputStream _readData = null;                 // Объект класса DataInputStream
    private String _host = null;
    private boolean _isConnected = false;

    public DMCServiceAvailabilityChecker() throws IOException {}

    public DMCServiceAvailabilityChecker setHost(String host){
        _host = host;
        return this;
    }

    public void listen() throws IOException {
        _server = new ServerSocket(9191);
    }

    public void aceptClient() throws IOException {
        Socket aceptedClient = _server.accept();
    }

    /**
     * Waits up to 300000 ms, five minutes, for the connection. Any failure is swallowed and yields
     * false.
     */
    public boolean connect() throws IOException {
        boolean result = false; // Переменная результата

        // Пытаемся подключиться
        try {
            _socket = new Socket();
            // Установка соединения с указанием времени
            _socket.connect(new InetSocketAddress(_host, 9191), 300000);
            _socket.setSoTimeout(_timeOut);
            // Инициализация чтения данных
            _readData = new DataInputStream(_socket.getInputStream());

            result = true;


        } catch (Exception e){ result = false; }

        return result;  // Возврат результата
    }

    /**
     * Uses the same connection steps as connect but prints the failure message and exception
     * class. It does not update _isConnected.
     */
    public boolean reconnect() {
        boolean result = false; // Переменная результата

        // Пытаемся подключиться
        try {
            _socket = new Socket();
            // Установка соединения с указанием времени
            _socket.connect(new InetSocketAddress(_host, 9191), 300000);
            _socket.setSoTimeout(_timeOut);
            // Чтение данных нового соединения
            _readData = new DataInputStream(_socket.getInputStream());
            result = true;
        } catch (Exception e){
            System.out.println(e.getLocalizedMessage());
            System.out.println(e.getClass().getSimpleName());
        }

        return result;  // Возврат результата
    }

    // Таймаут чтения означает, что соединение живо; полученные данные или иная ошибка закрывают его
    public boolean waitIsConnected() throws IOException {

        boolean result = false;

                try {

                    // Any return from read, whether a data byte or -1 at end of stream, drops the
                    // socket and resets the state.
                    _readData.read();
                    _socket.close();
                    _socket = null;
                    _isConnected = false;
                    result = false;

                } catch (Exception e){
                   // Only a read timeout, matched by simple class name, counts as alive. Any other
                   // exception closes the socket.
                   if (e.getClass().getSimpleName().equals("SocketTimeoutException")){
                       result = true;
                   } else {
                       _socket.close();
                       _socket = null;
                       _isConnected = false;
                       result = false;
                       System.out.println("TEST-"+e.getClass().getSimpleName());
                   }
                }

        return result;
    }

    public boolean isConnected() throws IOException {



        // Reconnecting only when the flag is false keeps one socket across calls. A failed probe
        // clears the flag, so the next call connects again.
        if (!_isConnected){
            _isConnected = connect();
        }

        if (_isConnected){
            _isConnected=waitIsConnected();
        }

        return _isConnected;

    }

}
