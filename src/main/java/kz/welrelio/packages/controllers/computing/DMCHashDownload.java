/*
 * Supplies the processing hash code as the JSON string of the shared DMCParameters instance,
 * returned unchanged.
 */
package kz.welrelio.packages.controllers.computing;

import kz.welrelio.packages.interfaces.IDMCProcessing;
import kz.welrelio.packages.parameters.DMCParameters;

public class DMCHashDownload implements IDMCProcessing {

    @Override
    public String generateHashCode() {
        return DMCParameters.get().getJsonString();
    }
}
