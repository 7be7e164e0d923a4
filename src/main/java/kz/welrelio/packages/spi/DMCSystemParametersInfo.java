/*
 * Lazily created singleton that reports the local machine's available processor count, its host
 * name and the JVM's process id.
 */
package kz.welrelio.packages.spi;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DMCSystemParametersInfo {
    private static DMCSystemParametersInfo ourInstance = null;
    private final OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    /**
     * Resolved when the instance is built, which is why construction and get() can throw
     * UnknownHostException.
     */
    private final InetAddress addr = InetAddress.getLocalHost();
    public DMCSystemParametersInfo() throws UnknownHostException {
    }

    public static DMCSystemParametersInfo get() throws UnknownHostException {
        if (ourInstance == null) {
            ourInstance = new DMCSystemParametersInfo();
        }
        return ourInstance;
    }

    public int getNumberCores() {
        return bean.getAvailableProcessors();
    }

    public String getServerName() {
        String result = addr.getHostName();
        return result;
    }

    /**
     * Takes the runtime name's text before "@", e.g. "12345@host" gives 12345; a name without a
     * numeric prefix makes parseInt throw.
     */
    public int getPID() {
        String processName = ManagementFactory.getRuntimeMXBean().getName();
        return Integer.parseInt(processName.split("@")[0]);
    }
}
