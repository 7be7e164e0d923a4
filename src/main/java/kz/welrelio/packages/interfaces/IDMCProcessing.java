package kz.welrelio.packages.interfaces;

public interface IDMCProcessing {
    /* generate Hash code with filefolder */
    public String generateHashCode();
}
