/*
 * Builds Kafka producer settings and sizing values from the DMCParameters configuration when
 * constructed, and exposes them through getters. The constructor also resizes the pool returned by
 * DMCThreadsPoolCommon.get(), so each new writer resets that pool's size.
 */
package kz.welrelio.packages.fileformats.kafka.writer;

import com.google.gson.JsonElement;

import java.lang.ref.WeakReference;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kz.welrelio.packages.parameters.DMCParameters;
import kz.welrelio.packages.threads.pools.DMCThreadsPoolCommon;

import org.apache.kafka.clients.producer.Producer;

public class DMCKafkaWriter {

	private static int numRecords = 0;
	private static int bufferNumber = 1;
	private static HashMap<String, String> _buffer = null;

	private int bufferSize = 0;
	private ResultSetMetaData metaData = null;
	private WeakReference<ResultSet> referenceResultSet = null;
	private Producer<String, String> producer = null;
	private Properties props = new Properties();

	public DMCKafkaWriter() {
		// Инициализируем параметры кафки
		DMCThreadsPoolCommon.get().setPoolSize(DMCParameters.get().getIntValue("workConfiguration->kafka-thread->thread-count"));
		// Number of records per batch, read from the record-count setting and returned by
		// getBufferSize.
		bufferSize = DMCParameters.get().getIntValue("workConfiguration->kafka-thread->record-count");

		// Each member of the kafka-producer object becomes one producer property with the same
		// key.
		Set<Map.Entry<String, JsonElement>> _entries = DMCParameters.get().getJsonElement("workConfiguration->kafka-producer").getAsJsonObject().entrySet();//will return members of your object
		_entries.forEach(entry->{
			// Numbers are stored as Integer (getAsInt drops any fraction), strings as String, and
			// any other primitive as Boolean; a nested object or array makes getAsJsonPrimitive
			// throw.
			if(entry.getValue().getAsJsonPrimitive().isNumber())
				props.put(entry.getKey(), entry.getValue().getAsInt());
			else if (entry.getValue().getAsJsonPrimitive().isString())
				props.put(entry.getKey(), entry.getValue().getAsString());
			else
				props.put(entry.getKey(), entry.getValue().getAsBoolean());
		});
	}

	// Параметры кафки
	public Properties getProps() {
		return props;
	}

	public int getBufferSize() {
		return bufferSize;
	}
}
