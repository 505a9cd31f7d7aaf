/*
 * Reads the bundled resource /META-INF/sdk_package.properties once per instance and serves fields
 * from it. The text is parsed as a JSON object, not as a properties file. Each getter looks up one
 * key through getProperty, which parses the whole content again on every call. A missing resource,
 * a read failure, invalid JSON or an absent key all yield an empty string.
 */
package com.ixtalor.paysdk.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageConfig {
    
    /**
     * Used only as the log tag in getProperty.
     */
    private final String tag = "FileUtil";
    private String content;

    public PackageConfig() {
         this.content = this.loadProperties(); 
    }
    
    private String getProperty(String name) {  
        if(StringUtils.isEmptyOrNull(content)){  
            return "";  
        }  
        String resultText = "";  
        try {  
            JSONObject jsonObject = new JSONObject(content);  
            resultText = jsonObject.optString(name);  
        
            Logger.warn(tag, name+":"+resultText);
        } catch (JSONException e) {  
            resultText = "";  
        }  
        return resultText;  
    }  
    
    private String loadProperties() {
        
        // Stays empty if anything fails, because content is assigned only after the whole stream
        // is read; a missing resource fails when the reader is built and ends here.
        String content = "";
        InputStream in = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        try {
        
            in = getClass().getResourceAsStream("/META-INF/sdk_package.properties");
            br = new BufferedReader(new InputStreamReader(in));
            String s;
            while ((s = br.readLine()) != null) {
                // Each line, including the last, gets a trailing newline.
                sb.append(s + "\n");
            }
            content = sb.toString();
        } catch (Exception e) {
            // ignore
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return content;
    }
    
    public String getGameId() {
        return this.getProperty("game_id");
    }
    
    public String getGameName() {
        return this.getProperty("game_name");
    }
    
    public String getPromoteId() {
        return this.getProperty("promote_id");
    }
    
    public String getPromoteAccount() {
        return this.getProperty("promote_account");
    }
    
    public String getVersion() {
        return this.getProperty("version");
    }

    public String getAccessKey() {
        return this.getProperty("access_key");
    }

    public String getIpAddress() {
        return this.getProperty("ip_address");
    }
}
