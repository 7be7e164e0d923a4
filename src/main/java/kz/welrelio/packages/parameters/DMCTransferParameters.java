package kz.welrelio.packages.parameters;

/**
 * Параметры, передаваемые между объектами (используется как тип в DMCTools)
 */
public class DMCTransferParameters extends DMCParameters {
}
