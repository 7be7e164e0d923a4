package kz.welrelio.packages.spi;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DMCSystemParametersInfo {

    private final OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    private final InetAddress addr = InetAddress.getLocalHost();

    private static DMCSystemParametersInfo ourInstance = null;

    public static DMCSystemParametersInfo get() throws UnknownHostException{
        if (ourInstance == null) {
            ourInstance = new DMCSystemParametersInfo();
        }
        return ourInstance;
    }
    public DMCSystemParametersInfo() throws UnknownHostException{ }
    public int getNumberCores(){
        return bean.getAvailableProcessors();
    }

    public String getServerName(){
        String result = addr.getHostName();
        return result;
    }

    public long getPID() {
        String processName =
                java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
        return Long.parseLong(processName.split("@")[0]);
    }
}
