package kz.welrelio.packages.interfaces;

public interface IDMCReader {
    /* thread reader data */
    public void readData();
}
