/*
 * Command-line reader that loads a licence file as UTF-8 text and picks a License implementation
 * by the first argument. It then calls readLicense() before walking getChildren(), and prints one
 * line per child licence with its id, software name, product id, create and expire dates, and
 * module names.
 */
import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseCacheImpl;
import com.kd.tenant.license.LicenseGrayImpl;
import com.kd.tenant.license.LicenseKBCImpl;
import com.kd.tenant.license.LicenseKBCV2Impl;
import com.kd.tenant.license.LicenseV2Impl;
import com.kd.tenant.license.ModuleLicenseInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a licence file and prints its products.
 * Usage: java -cp "target/classes:target/dependency/*" example/ReadLicense.java KIND FILE
 * KIND: cache, v2, kbc, kbcv2 or gray.
 */
public class ReadLicense {

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required. Any other count exits with status 2 before the file
        // is opened.
        if (args.length != 2) {
            System.err.println("usage: ReadLicense cache|v2|kbc|kbcv2|gray FILE");
            System.exit(2);
        }
        String content = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        License license;
        switch (args[0]) {
            case "cache": license = new LicenseCacheImpl(content); break;
            case "v2": license = new LicenseV2Impl(content); break;
            case "kbc": license = new LicenseKBCImpl(content); break;
            case "kbcv2": license = new LicenseKBCV2Impl(content); break;
            case "gray": license = new LicenseGrayImpl(content); break;
            // An unrecognised kind throws instead of falling back to some default format.
            default: throw new IllegalArgumentException("unknown kind: " + args[0]);
        }
        license.readLicense();
        for (License child : license.getChildren()) {
            List<String> modules = new ArrayList<>();
            // Module details may be null, and such a child prints an empty list. Each entry is
            // cast to ModuleLicenseInfo, so any other element type throws ClassCastException.
            if (child.getModuleDetails() != null) {
                for (Object info : child.getModuleDetails()) modules.add(((ModuleLicenseInfo) info).getModuleName());
            }
            System.out.printf("%s | %s | %s | %s - %s | %s%n", child.getId(), child.getSoftwareName(),
                child.getProductID(), child.getCreateDate(), child.getExpireDate(), modules);
        }
    }
}
