/*
 * Writes delimited text rows to a file opened through the configured file system. Open a file with
 * createFile or the filename constructor, then for each row call createNewLine, putData once per
 * value, and writeLine; closeFile flushes and closes. Each row is built in a StringBuilder, and
 * its bytes are staged in a 100 MiB direct ByteBuffer that is written to the stream only when the
 * next row won't fit, and once more on close. The delimiter is a comma unless the
 * destColumnDelimeter parameter is set.
 */
package kz.welrelio.packages.fileformats.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.interfaces.IDMCFileSystems;
import kz.welrelio.packages.parameters.DMCParameters;

import org.apache.hadoop.fs.Path;

public class DMCCsv {
    private Path file = null;
    private IDMCFileSystems idmcFileSystems = null;
    private OutputStream fileOut = null;
    private ByteBuffer byteBuffer = null;
    private StringBuilder bufferOut = null;
    private boolean isFirstColumn = false;
    private boolean isFirstLine = false;
    //разделитель колонок, если destColumnDelimeter не задан
    private String destDelimeter = ",";

    /**
     * Also creates the working directory, but opens no file, so createFile must be called before
     * any row is written.
     */
    public DMCCsv() throws IOException {
        //создаем объект
        this.idmcFileSystems = DMCFileSystems.get().getFileSystem();
        this.idmcFileSystems.createDirs(DMCFileSystems.get().getWorkingDirectory());

        if(DMCParameters.get().getStringValue("destColumnDelimeter") != null){
            switch (DMCParameters.get().getStringValue("destColumnDelimeter")){
                // A parameter holding the two characters backslash and t becomes a real tab. Any
                // other value, even several characters, is used exactly as given.
                case "\\t":
                    this.destDelimeter = "	";
                    break;
                default:
                    this.destDelimeter = DMCParameters.get().getStringValue("destColumnDelimeter");
                    break;
            }
        }
    }

    /**
     * Unlike the no-argument constructor, this does not create the working directory, and it opens
     * the named file right away.
     */
    public DMCCsv(String filename) throws IOException{
        //создаем объект
        this.idmcFileSystems = DMCFileSystems.get().getFileSystem();
        if(DMCParameters.get().getStringValue("destColumnDelimeter") != null){
            switch (DMCParameters.get().getStringValue("destColumnDelimeter")){
                case "\\t":
                    this.destDelimeter = "	";
                    break;
                default:
                    this.destDelimeter = DMCParameters.get().getStringValue("destColumnDelimeter");
                    break;
            }
        }
        createFile(filename);
    }

    public void createFile() throws IOException {
        //выделяем память под биффер
        this.byteBuffer = ByteBuffer.allocateDirect(104857600);
        //создаем файл для записи
        this.fileOut = this.idmcFileSystems.createOutputStream(DMCParameters.get().getStringArray("outputFileNames")[0]);
        this.bufferOut = new StringBuilder();
        // Reset so the first row of the new file gets no leading newline.
        this.isFirstLine = true;
    }

    public void createFile(String filename) throws IOException {
        //выделяем память под биффер
        this.byteBuffer = ByteBuffer.allocateDirect(104857600);
        //создаем файл для записи
        this.fileOut = this.idmcFileSystems.createOutputStream(filename);
        this.bufferOut = new StringBuilder();
        this.isFirstLine = true;
    }

    private byte[] getByteArray(){
        // Reads from position to limit, so the buffer must be flipped first, which both callers
        // do.
        byte[] byteArray = new byte[this.byteBuffer.remaining()];
        this.byteBuffer.get(byteArray);
        return byteArray;
    }

    private void fillBuffer(String writeText) throws IOException {
        // getBytes uses the platform default charset, so non-ASCII output depends on the JVM's
        // default encoding.
        byte[] byteString = writeText.getBytes();
        int freeBytesInBuffer = this.byteBuffer.remaining();
        int writeBytes = byteString.length;
        //если буфер переполнен то сбрасываем его в файл
        if(writeBytes > freeBytesInBuffer){
            this.byteBuffer.flip();
            this.fileOut.write(this.getByteArray());
            this.byteBuffer.clear();
        }

        this.byteBuffer.put(byteString);
    }

    /**
     * The newline goes before every row except the first, so the file doesn't end with a newline.
     */
    public void createNewLine(){
        //очищаем строку; перед каждой строкой, кроме первой, ставим перевод строки
        this.bufferOut.setLength(0);

        if(!this.isFirstLine)
            this.bufferOut.append("\n");
        else
            this.isFirstLine = false;

        this.isFirstColumn = true;
    }

    /**
     * Values are appended exactly as given, with no quoting or escaping, so a value that contains
     * the delimiter or a newline changes how the row splits.
     */
    public void putData(String value) throws IOException {
        if(this.isFirstColumn)
            this.isFirstColumn = false;
        else
            this.bufferOut.append(this.destDelimeter);

        bufferOut.append(value);
    }

    /**
     * Stages the current row's text. Calling it twice without createNewLine stages the same row
     * twice, and nothing reaches the file until the buffer fills or closeFile runs.
     */
    public void writeLine() throws IOException {
        this.fillBuffer(bufferOut.toString());
    }

    private void FinalizeWrite() throws IOException {
        // The write is skipped when nothing is staged, but the stream is closed either way.
        if(this.byteBuffer.position() != 0){
            this.byteBuffer.flip();
            this.fileOut.write(this.getByteArray());
            this.byteBuffer.clear();
        }
        this.fileOut.close();
    }

    public void closeFile() throws IOException {
        FinalizeWrite();
    }
}
