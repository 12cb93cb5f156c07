// Stand-in for the system model's driver that reads a written system instance back.
package oracle.osysmodel.driver.sdk.productdriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import model.SystemInstance;

public class DummyProductDriver {
    private File configFile;

    public void setDummyConfigFile(File file) {
        configFile = file;
    }

    public SystemInstance constructSystemInstance() throws FileNotFoundException {
        Properties description = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            description.loadFromXML(in);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new SystemInstance(description);
    }
}
