/*
 * Checks what IpuNoSQLConfig reads from the loaded configuration: connection types, servers and
 * attributes, transaction flags, password decryption, refusal of incomplete encryption settings,
 * and connections keyed by their version. The connections mongo, mongoTx, secured, badMechanism
 * and versioned all come from that configuration, and several other test classes depend on the
 * same names.
 */
package com.ai.ipu.nosql.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.nosql.util.NosqlException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IpuNoSQLConfigTest {

    @Test
    public void loadsConnectionsFromXml() throws Exception {
        assertEquals("mongodb", IpuNoSQLConfig.getConnectionType("mongo"));
        Map<String, String> server = IpuNoSQLConfig.getConnectionServers("mongo").get(0);
        assertEquals("127.0.0.1", server.get("ip"));
        assertEquals("27917", server.get("port"));
        assertEquals("primary", IpuNoSQLConfig.getConnectionAttr("mongo", "readPreference"));
        // The assertion holds whether maxWaitTime is absent and the default "5" is returned, or
        // configured as 5.
        assertEquals("5", IpuNoSQLConfig.getConnectionDefaultAttr("mongo", "maxWaitTime", "5"));
        assertTrue(IpuNoSQLConfig.needTranscation("mongoTx"));
        assertFalse(IpuNoSQLConfig.needTranscation("mongo"));
    }

    @Test
    public void decryptsDesPasswordThroughConfiguredClass() throws Exception {
        // The secured password comes back decrypted; badMechanism keeps its plain text, and
        // isDecrypted reports false.
        assertEquals("secret-pass", IpuNoSQLConfig.getConnectionAttr("secured", "passwd"));
        assertTrue(IpuNoSQLConfig.isDecrypted("secured"));
        assertEquals("plain-pass", IpuNoSQLConfig.getConnectionAttr("badMechanism", "passwd"));
        assertFalse(IpuNoSQLConfig.isDecrypted("badMechanism"));

        // Loading runs again through the private constructor with System.out captured, so the test
        // can check that the decrypted password is never printed; finally restores the stream even
        // if construction throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Constructor<IpuNoSQLConfig> load = IpuNoSQLConfig.class.getDeclaredConstructor();
            load.setAccessible(true);
            load.newInstance();
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("secret-pass"));
    }

    @Test
    public void refusesIncompleteEncryptedPasswd() {
        // Each step adds one attribute so the next check fails: without decryptedClass, then
        // without decryptedMethod, and finally with a badly formed encryptedPasswd. This relies on
        // the class being checked before the method, and both before the format.
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("encryptedPasswd", "@DES@abc");
        assertRefused(NosqlException.IPU_NOSQL_DECRYPTED_CLASS_IS_NULL, attrs);
        attrs.put("decryptedClass", "com.ai.ipu.nosql.util.DecryptUtil");
        assertRefused(NosqlException.IPU_NOSQL_DECRYPTED_METHOD_IS_NULL, attrs);
        attrs.put("decryptedMethod", "decryptDES");
        attrs.put("encryptedPasswd", "@DESabc");
        assertRefused(NosqlException.IPU_NOSQL_ENCRYPTED_PASSWD_STYLE_ERR, attrs);
    }

    private void assertRefused(NosqlException expected, Map<String, String> attrs) {
        // The thrown message must equal the NosqlException description exactly.
        IpuException e = assertThrows(IpuException.class, () -> IpuNoSQLConfig.decryptPasswd("broken", attrs));
        assertEquals(expected.getDescription(), e.getMessage());
    }

    @Test
    public void keepsConnectionsUnderTheirVersion() throws Exception {
        // The connection map key is the name followed by the version, as in versioned1.0, while
        // mongo reports 0.0.
        assertEquals("1.0", IpuNoSQLConfig.getVersion("versioned"));
        assertEquals("0.0", IpuNoSQLConfig.getVersion("mongo"));
        assertTrue(IpuNoSQLConfig.getInstance().getConnectionMap().containsKey("versioned1.0"));
        assertEquals("1.0", IpuNoSQLConfig.getConnectionAttr("versioned", "Version"));

        // Parsing a second definition of versioned with Version 2.0 makes lookups by name resolve
        // to the new port and transaction flag.
        String xml = "<connections><connection name=\"versioned\" type=\"mongodb\">"
            + "<config name=\"Version\" value=\"2.0\"/><config name=\"needTranscation\" value=\"true\"/>"
            + "<servers><server ip=\"127.0.0.1\" port=\"27918\"/></servers></connection></connections>";
        HashMap<String, Object> data = new Dom4jHelper(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getAll();
        IpuNoSQLConfig.parseIpuConfig(data, "test");
        assertEquals("2.0", IpuNoSQLConfig.getVersion("versioned"));
        assertEquals("27918", IpuNoSQLConfig.getConnectionServers("versioned").get(0).get("port"));
        assertTrue(IpuNoSQLConfig.needTranscation("versioned"));
    }
}
