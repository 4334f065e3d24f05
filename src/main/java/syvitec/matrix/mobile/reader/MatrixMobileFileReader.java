/*
 * Reads license and configuration text out of a jar, using a jar-style path in which "!" separates
 * the jar file from an entry prefix. readLicenseFileList builds that path from the servlet home
 * and collects license text. readConfigFile normalizes a given path and delegates to
 * readInJarFile, which returns the text of the last matching entry and records its name in the
 * shared configFileName. Read failures are printed rather than thrown, so callers see an empty
 * result.
 */
package syvitec.matrix.mobile.reader;

import syvitec.matrix.mobile.exception.PostControllerException;
import syvitec.matrix.mobile.logging.WLogger2;
import syvitec.matrix.mobile.servlet.MatrixMobileServlet;
import syvitec.matrix.mobile.util.StringUtils;
import syvitec.matrix.mobile.util.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class MatrixMobileFileReader {
    private static final String TAG = MatrixMobileFileReader.class.getSimpleName();
    /**
     * Set by readInJarFile to the matched entry's name from its last slash onward, for example
     * "/app.json"; it stays empty if nothing matched.
     */
    public static String configFileName = "";

    /**
     * Only jar-style homes are accepted; anything else throws PostControllerException, and errors
     * inside the jar branch yield an empty or partial list.
     */
    public static Vector readLicenseFileList() throws PostControllerException{
        
        BufferedReader rd = null;
        InputStream is = null;

        Vector licenseStrList = new Vector();
        String licenseFileName = "license";
         
        String path = Utility.toPlatform(MatrixMobileServlet.matrixMobileHome);

        if(path.startsWith("jar:") || path.contains("jar!")){
            // Drops "jar:" and appends "/license/", so jar:file:/x/app.jar!/home becomes
            // file:/x/app.jar!/home/license/.
            path =  StringUtils.replace(path, "jar:", "") + "/license/";
          
            try {
                ClassLoader classloader = Thread.currentThread().getContextClassLoader();
                if (classloader == null) { 
                    classloader = ClassLoader.getSystemClassLoader(); 
                } 

                String jarPath = "";
                // The jar file path is everything before the first "!", taken from the resource
                // URL when the loader finds it and from the path otherwise.
                URL dirURL = classloader.getResource(path);
                if (dirURL != null) {
                    jarPath = dirURL.getPath().substring(0, dirURL.getPath().indexOf("!"));
                } else {
                    jarPath = path.substring(0, path.indexOf("!"));
                }

                // The entry prefix is the text after "!/" with any further "!" removed; the
                // example path gives home/license/.
                String rFilePath = path.substring(path.indexOf("!") + 2).replaceAll("!", "");                
                // The jar path is URL-decoded as UTF-8, so %20 becomes a space.
                JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"));
                Enumeration<JarEntry> entries = jar.entries();    

                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    // Every entry under the prefix triggers a read of the same license resource,
                    // so the list gains one copy per entry, e.g. two for a directory entry plus
                    // the license file.
                    if (name.startsWith(rFilePath)) {
                        String licensePath = rFilePath + licenseFileName;

                        is = classloader.getResourceAsStream(licensePath);
                        rd = new BufferedReader(new InputStreamReader(is));
                
                        // Only a single read of up to 1024 chars is kept, so longer license text
                        // is cut to what that one call returned.
                        char[] buffer = new char[1024];    
                        int readCount = rd.read(buffer);
                        if(readCount != -1){
                            licenseStrList.add(new String(buffer, 0, readCount));
                        }
                    }
                }                
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(is != null){
                    try {
                        is.close();
                    } catch (IOException e1) {
                    }
                }
                if(rd != null) {
                    try {
                        rd.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            throw new PostControllerException(TAG, "Error read to Matrix Mobile license file.");
        }
        
        return licenseStrList;
    }

    /**
     * Normalizes the path by dropping "jar:", appending a separator and ensuring a leading one,
     * then returns the matched text as bytes.
     */
    public static ByteArrayInputStream readConfigFile(String path, String ext) throws FileNotFoundException {

        String configPath = Utility.toPlatform(path);
        // On a "/" platform, x/a.jar!/conf becomes x/a.jar!/conf/ here and /x/a.jar!/conf/ after
        // the next check.
        configPath = StringUtils.replace(configPath, "jar:", "") + File.separator;
        if (!configPath.startsWith(File.separator)) {
            configPath = File.separator+configPath;
        }
        WLogger2.getInstance().info("["+TAG+"] readConfigFile path = "+ configPath);
        
        String configText = readInJarFile(configPath, ext); 
        // An empty result covers every failure inside readInJarFile, which catches its own
        // exceptions.
        if (configText.isEmpty()) {
            throw new FileNotFoundException(configPath + "*" + ext);
        }
        // getBytes uses the platform default charset, as do the readers that produced the text.
        return new ByteArrayInputStream(configText.getBytes()); // change string to input stream
    }
    
    /**
     * Entries are chosen when they start with the prefix after "!/" and contain ext anywhere, so
     * ".json" also matches "a.json.bak"; each match overwrites readFile, so the last one in jar
     * order wins.
     */
    private static String readInJarFile(String path, String ext) {

        BufferedReader rd = null;
        InputStream is = null;
        String readFile="";
        
        try {
            ClassLoader classloader = Thread.currentThread().getContextClassLoader();
            if(classloader == null){
                classloader = ClassLoader.getSystemClassLoader();
            }

            // Without "!", indexOf gives -1 and substring throws, which the catch below turns into
            // an empty result.
            String jarPath = path.substring(0, path.indexOf("!"));
            
            String rFilePath = path.substring(path.indexOf("!") + 2).replaceAll("!", "");

            JarFile jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"));
            Enumeration<JarEntry> entries = jar.entries(); 

            while (entries.hasMoreElements()){
                String configFile = entries.nextElement().getName();
                if (configFile.startsWith(rFilePath) && configFile.contains(ext)) {
                    configFileName = configFile.substring(configFile.lastIndexOf("/"));

                    is = classloader.getResourceAsStream(configFile);
                    rd = new BufferedReader(new InputStreamReader(is)); // read stream
                    StringBuffer sb = new StringBuffer();

                    String line;
                    while ((line = rd.readLine()) != null) {

                        // Lines are rejoined with the system line separator, so line endings
                        // follow the platform and a trailing separator is always added.
                        sb.append(line).append(System.getProperty("line.separator"));
                    }
                    readFile = sb.toString(); // read file
                    rd.close();
                }
            }
            jar.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if( is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

            if(rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                }
            }
        }

        // An empty result is only logged to stderr and still returned; readConfigFile turns it
        // into FileNotFoundException.
        if(readFile.isEmpty()){
            System.err.printf("[%s] Error not found to Matrix Mobile file. [-180]%n", TAG);  
        } 
        return readFile;
    }
}
