package kz.welrelio.packages.retry;

import kz.welrelio.packages.console.DMCConsoleColors;
import kz.welrelio.packages.error.DMCError;

/**
 * Пакет с методами для рестарта
 *
 */
public class DMCRetry {
    private static DMCRetry ourInstance = null;     // Переменная для экземпляра данного класса

    /**
     * Метод для синглтона данного класса (паттерн проектирования)
     *
     * @return Возвращает данный экземпляр
     */
    public static DMCRetry get() {
        // The instance is created on the first call.
        if (ourInstance == null) {
            synchronized (DMCRetry.class) {
                ourInstance = new DMCRetry();
            }
        }
        return ourInstance;
    }

    /**
     * Метод для запуска переданного процесса с автоматическим перезапуском
     * в случае возникновения ошибки
     *
     * @param executeRetry переданная логика
     */
    public void execute(IDMCRetry executeRetry) throws InterruptedException {
        boolean _isError = false;   // Переменная ошибки

        // Repeats with no attempt limit until execute returns normally; only Exception subclasses
        // are caught, so an Error leaves the loop.
        do{
            try{
                executeRetry.execute(); // вызов переданной логики из IDMCRetry.java (интерфейс)
                _isError = false;
            } catch (Exception e){
                _isError = true;
                // Замена цвета вывода в консоли
                System.out.println(DMCConsoleColors.colorYellowText("DMCRetry->Перезапуск из-за ошибки..."));
                System.out.println(DMCConsoleColors.colorRedText(DMCError.get().getFullErrorText(e)));
                // Waits 10 ms between attempts; an interrupt during this pause ends retrying by
                // throwing out of the method.
                Thread.sleep(10L);       // Пауза перед повтором
            }
        }while (_isError);  // пока выполнение завершается ошибкой
    }
}
