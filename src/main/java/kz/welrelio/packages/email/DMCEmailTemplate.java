/*
 * Supplies HTML notification bodies as String.format patterns. Each static method joins a shared
 * greeting, which stops mid-sentence, with a clause that completes it and a fixed sequence of %s
 * placeholders. Callers must pass their arguments in the placeholder order listed for each method.
 * String.format throws when arguments are too few and ignores extra ones.
 */
package kz.welrelio.packages.email;

public class DMCEmailTemplate {

		
	/**
	 * These static fields are not final, so reassigning one changes every template built
	 * afterwards. The greeting ends after a comma, and each template continues it with a clause
	 * that begins with что.
	 */
	private static String greeting = "Уважаемый коллега!<br>" 
	    	  			+ "Cистема по управлению данными <strong>\"DMC\"</strong> уведомляем вас о том,<br>";
	 /**
	  * Each of these lines holds one %s, for the title, the system identifier and the system name
	  * in turn; the system-name line adds a blank line after itself.
	  */
	 private static String titleLine = "Название: <strong>%s</strong><br>";
	 private static String systemIdLine = "Системный идентификатор: <strong>%s</strong><br>";	
	 private static String systemNameLine = "Системное название: <strong>%s</strong><br><br>";
	 /**
	  * The value is rendered bold after a line break; because HTML ignores plain newlines,
	  * multi-line values need their own <br> tags.
	  */
	 private static String inputParametersLine = "Входные параметры расчета: <strong><br>%s</strong><br><br>";
	 
	 /**
	  * Four placeholders, in order: title, system identifier, system name, and the error text
	  * placed between two horizontal rules.
	  */
	 public static String getEmailSystemErrorRunning(){
		 return greeting
	 			+ "что очередной запуск не произведен.<br><br>"
				+ titleLine
				+ systemIdLine 
				+ systemNameLine
				+ "<strong style=\"color: red;\">При запуске возникла следующая ошибка:</strong><br>"
				+ "<hr style=\"border-style: solid;\"><br>"
				+ "<strong>%s</strong><br>"
				+ "<hr style=\"border-style: solid;\"><br>";
	 }
	 
	 /**
	  * Шаблон сообщения об ошибке при обработке процесса расчета с указанием сообщения
	  * @return String
	  */
	 public static String getEmailErrorComputing(){
		 // Seven placeholders: title, system identifier, system name, input parameters, error
		 // text, run time before the error, finish time.
		 return greeting
	 			+ "что очередной запуск не завершен.<br><br>"
				+ titleLine
				+ systemIdLine
				+ systemNameLine
				+ inputParametersLine
				+ "<strong style=\"color: red;\">При расчете возникла следующая ошибка:</strong><br>"
				+ "<hr style=\"border-style: solid;\"><br>"
				+ "<strong>%s</strong><br>"
				+ "<hr style=\"border-style: solid;\"><br><br>"
				+ "Для получения расширенной ошибки используйте метод <strong>errorWork(Exception e)</strong><br>"
				+ "Время работы до возникновения ошибки: <strong>%s</strong><br>"
				+ "Завершение расчета в: <strong> %s </strong><br>";
	 }
	 
	 /**
	  * Шаблон сообщения об успешности завешения расчета
	  * @return String
	  */
	 public static String getEmailFinishComputing(){
		 // Six placeholders: title, system identifier, system name, input parameters, run time,
		 // finish time.
		 return greeting
		 		+ "что очередной запуск завершен успешно.<br><br>"
		 		+ titleLine
		 		+ systemIdLine
		 		+ systemNameLine
		 		+ inputParametersLine
		 		+ "Время работы: <strong>%s</strong><br>"
				+ "Завершение расчета в: <strong>%s</strong><br>";
		 
	 }
	 
	 public static String getEmailFullErrorComputing(){
		// Eight placeholders: title, system identifier, system name, input parameters, short
		// error, extended error text, run time before the error, finish time.
		return  greeting
	 			+ "что очередной запуск не завершен.<br><br>"
				+ titleLine
				+ systemIdLine
				+ systemNameLine
				+ inputParametersLine
				+ "<strong style=\"color: red;\">При расчете возникла следующая ошибка:</strong><br>"
				+ "<hr style=\"border-style: solid;\"><br>"
				+ "<strong>%s</strong><br>"
				+ "<hr style=\"border-style: solid;\"><br>"
				+ "Расширенный текст ошибки:<br><br>"
				+ "<hr style=\"border-style: solid;\"><br>"
				+ "<strong>%s</strong><br>"
				+ "<hr style=\"border-style: solid;\"><br>"
				+ "Время работы до возникновения ошибки: <strong>%s</strong><br>"
				+ "Завершение расчета в: <strong> %s </strong><br>";
	 }
	 
	 /**
	  * Шаблон сообщения о контрольных событиях расчета и их результатах
	  * @return String
	  */
	 public static String getEmailEventComputing(){
		 // Seven placeholders, the first one before the title line: an unlabelled value right
		 // after the opening sentence, then title, system identifier, system name, the event list
		 // inserted as-is between rules, run time and finish time.
		 return greeting
				+ "что в данный worker были внедрены контрольные события (дополнительный контроль качества данных).<br>"
				+ "%s</br>"
				+ titleLine
				+ systemIdLine
				+ systemNameLine
				+ "Список контрольных событий и их результатов представлен ниже:<br>"
				+ "<hr style=\"border-style: solid;\"><br>"
				+ "%s"
				+ "<hr style=\"border-style: solid;\"><br><br>"
				+ "Время работы: <strong>%s</strong><br>"
				+ "Завершение расчета в: <strong>%s</strong><br>";
	 }

	/**
	 * Three placeholders: title, system identifier, error text; this template has no system-name
	 * line.
	 */
	public static String getEmailDownloadRunningError() {
		return greeting
	 			+ "что очередной запуск загрузки не произведен.<br><br>"
				+ titleLine
				+ systemIdLine 
				+ "</br>"
				+ "<strong style=\"color: red;\">При запуске возникла следующая ошибка:</strong><br>"
				+ "<hr style=\"border-style: solid;\"><br>"
				+ "<strong>%s</strong><br>"
				+ "<hr style=\"border-style: solid;\"><br>";
	}
	 
	 
}
