/*
 * Sends every entry of a key/value map to one Kafka topic from a worker thread, then closes the
 * producer so buffered records are flushed before the thread ends. All sends share one callback
 * that logs failed deliveries through DMCLog. Exceptions thrown while sending or closing are
 * printed, not rethrown. Because run closes the producer it was given, that producer cannot send
 * again after one run.
 */
package kz.welrelio.packages.fileformats.kafka.writer;

import java.io.IOException;
import java.util.HashMap;

import kz.welrelio.packages.log.DMCLog;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class DMCKafkaThreadProducer implements Runnable {
	
	private HashMap<String, String> messages = null;
	private Producer<String, String> producer = null;
	private String kafkaTopik = null;
	
	public DMCKafkaThreadProducer(Producer<String, String> producer,
								  HashMap<String, String> messages,
								  String kafkaTopik) {
		this.producer = producer;
		this.messages = messages;
		this.kafkaTopik = kafkaTopik;
	}
	
	@Override
	public void run () {
		try {
			ProducerCallback callback = new ProducerCallback();
			messages.entrySet().forEach(entry -> {
				// Each map key becomes the record key and its value the record body, so duplicate
				// keys cannot occur within one batch.
				ProducerRecord<String, String> record = new ProducerRecord<>(kafkaTopik, entry.getKey(), entry.getValue());
				producer.send (record, callback);
			});
			// отправка оставшихся сообщений буфера до завершения потока
			producer.close();
		} catch (Exception e) {
			System.out.println("Ошибка в потоке..."+e.getLocalizedMessage());
		}
	}
	
	
	
	private class ProducerCallback implements Callback {
		@Override
		public void onCompletion(RecordMetadata recordMetadata, Exception e) {
			// A non-null exception means delivery failed; successful sends are ignored.
			if (e != null) {
				try {
					DMCLog.get().addLog(e);
				} catch (IOException e1) {
					System.out.println(e1.getLocalizedMessage());
				}
			}
		}
	}

}
