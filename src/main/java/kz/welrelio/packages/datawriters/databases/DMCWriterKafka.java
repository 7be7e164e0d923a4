/*
 * Kafka writer: writeData builds a DMCWriteMethod over the shared result set and sends its rows to
 * Kafka.
 */
package kz.welrelio.packages.datawriters.databases;

import kz.welrelio.packages.interfaces.IDMCWriter;

public class DMCWriterKafka implements IDMCWriter {

    public DMCWriterKafka() { }

    @Override
    public void writeData() throws Exception {
        DMCWriteMethod writeMethod = new DMCWriteMethod();
        writeMethod.writeDataToKafka();
    }
}
