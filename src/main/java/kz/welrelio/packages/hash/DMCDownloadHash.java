/*
 * Turns one database row into a hex-encoded JSON string. generateHash resets the DMCParameters
 * holder, passes it and the result set stored by setResultSet to DMCSetParameters, then
 * hex-encodes the holder's JSON text. getParameters returns that same holder, so it reflects the
 * latest generateHash call.
 */
package kz.welrelio.packages.hash;

import java.sql.ResultSet;
import java.sql.SQLException;

import kz.welrelio.packages.configuration.DMCSetParameters;
import kz.welrelio.packages.hex.DMCHex;
import kz.welrelio.packages.interfaces.IDMCHash;
import kz.welrelio.packages.parameters.DMCParameters;

public class DMCDownloadHash implements IDMCHash {
    private DMCParameters parameters = null;
    private DMCSetParameters setParameters = null;
    private ResultSet resultSet = null;

    public DMCDownloadHash() {
        parameters = new DMCParameters();
        setParameters = new DMCSetParameters();
    }

    @Override
    public DMCDownloadHash setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
        return this;
    }

    @Override
    public String generateHash() throws SQLException {
        // The holder is reset before the row is applied, so a second call does not carry values
        // over from an earlier row; setResultSet must have been called first.
        parameters.createJsonObject();
        setParameters.setParameters(parameters).setParameters(resultSet);
        return DMCHex.get().encodeString(parameters.getJsonString());
    }

    @Override
    public String generateRun() throws Exception {
        return null;
    }

    @Override
    public DMCParameters getParameters() {
        return parameters;
    }

    @Override
    public DMCDownloadHash setParameters() throws SQLException {
        return null;
    }
}
