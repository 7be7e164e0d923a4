/*
 * Creates an instance of the named class through its public no-argument constructor.
 */
package kz.welrelio.packages.classloaders;

public class DMCStatClassLoader {
    public static Object loadClass(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        return Class.forName(className).newInstance();
    }
}
