package kz.welrelio.packages.interfaces;

/**
 * Identifies a work item and the data source it reads from.
 */
public interface IDMCWork {
    /* Get id work */
    public int getIdWork();

    /* Get id data source */
    public int getIdDataSource();
}
