package kz.welrelio.packages.interfaces;

/**
 * Writer side of data transfer; unlike readData, it may throw.
 */
public interface IDMCWriter {
    /* thread writer data */
    public void writeData() throws Exception;
}
