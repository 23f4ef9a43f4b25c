/*
 * Makes the stand-in servers' certificate (run by the build): a self-signed key pair whose SAN list
 * holds every host name in stubs/servers/data/hosts, in target/stand-ins/keystore.p12 (served by the
 * stand-ins' HTTPS server) and its certificate alone in target/stand-ins/truststore.p12 (named by
 * javax.net.ssl.trustStore in the test JVM). Also writes target/stand-ins/hosts (the file named by
 * jdk.net.hosts.file) mapping the names to 127.0.0.1 until the stand-ins rewrite it at start.
 * Usage: java build/StandInCert.java <basedir>
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StandInCert {
    static final String PASSWORD = "standins";

    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File names = new File(base, "stubs/servers/data/hosts");
        File dir = new File(base, "target/stand-ins");
        dir.mkdirs();
        List<String> hosts = new ArrayList<>();
        for (String line : Files.readAllLines(names.toPath())) {
            String name = line.trim();
            if (!name.isEmpty() && !name.startsWith("#")) hosts.add(name);
        }
        StringBuilder mapping = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : hosts) mapping.append("127.0.0.1 ").append(host).append('\n');
        Files.writeString(new File(dir, "hosts").toPath(), mapping.toString());

        File keystore = new File(dir, "keystore.p12");
        File truststore = new File(dir, "truststore.p12");
        // Same host list as last time: keep the certificate.
        if (truststore.lastModified() > names.lastModified()) return;
        keystore.delete();
        truststore.delete();
        File cert = new File(dir, "stand-ins.crt");
        String san = "SAN=dns:" + String.join(",dns:", hosts) + ",ip:127.0.0.1";
        keytool("-genkeypair", "-alias", "stand-ins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-ins", "-ext", san, "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "stand-ins", "-keystore", keystore.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stand-ins", "-file", cert.getPath(),
                "-keystore", truststore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + command);
    }
}
