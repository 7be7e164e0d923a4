/*
 * Looks up a configuration constant by its exact name through valueOf.
 */
package kz.welrelio.packages.enums;

public class DMCEnums {

    public static DMCEnumConfiguration getEnumConfiguration(String storageType){
        return DMCEnumConfiguration.valueOf(storageType);
    }

}
