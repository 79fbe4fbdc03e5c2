/*
 * Covers two parts of SqlScriptExecutor. The first test runs the application in a child JVM with a
 * patch folder, and then a jar, first on the classpath. While the pending mysql patch names are
 * missing from sql_script_exe_log, the child must exit with code 1 and print them sorted by date.
 * Once the names are recorded it must start and exit with code 0. The second test checks which
 * charset determineFileEncode reports for UTF-8, GBK and plain ASCII files.
 */
package com.melnelor.dasc.sqlPatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = WebEnvironment.DEFINED_PORT)
public class SqlScriptExecutorTest {

    /**
     * The names are deliberately listed out of order; the expected output lists 2020_01_01, then
     * 2020_01_01_1, then 2020_01_02.
     */
    private static final String[] PENDING = {
            "patch_2020_01_02_mysql.sql", "patch_2020_01_01_1_mysql.sql", "patch_2020_01_01_mysql.sql"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    @Autowired
    SqlScriptExecutor executor;
    @Autowired
    JdbcTemplate jdbcTemplate;
    private String output;

    @Test
    public void pendingPatchesStopTheStartUntilRecorded() throws Exception {
        File patch = temp.newFolder("patch");
        // The last three files are decoys: an oracle script, a name without zero-padded month and
        // day, and a .txt. The expected list contains none of them.
        for (String name : new String[]{PENDING[0], PENDING[1], PENDING[2],
                "patch_2019_12_31_oracle.sql", "patch_2020_1_1_mysql.sql", "notes.txt"}) {
            assertTrue(new File(patch, name).createNewFile());
        }
        String forget = "delete from sql_script_exe_log where name in (?, ?, ?)";
        // The cast spreads the array over the three placeholders as varargs instead of passing it
        // as one argument.
        jdbcTemplate.update(forget, (Object[]) PENDING);
        try {
            String pending =
                    "[\"patch_2020_01_01_mysql.sql\",\"patch_2020_01_01_1_mysql.sql\",\"patch_2020_01_02_mysql.sql\"]";
            assertEquals(1, start(temp.getRoot()));
            assertTrue(output.contains(pending));
            // This rebuilds the same patch folder as jar entries, so discovery is also checked
            // when patch/ is inside a jar rather than on disk.
            File jar = temp.newFile("patch.jar");
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
                out.putNextEntry(new JarEntry("patch/"));
                for (File file : patch.listFiles()) {
                    out.putNextEntry(new JarEntry("patch/" + file.getName()));
                }
            }
            assertEquals(1, start(jar));
            assertTrue(output, output.contains(pending));
            for (String name : PENDING) {
                jdbcTemplate.update("insert into sql_script_exe_log (name) values (?)", name);
            }
            // The child output is used as the failure message, so a failed start shows its log.
            assertEquals(output, 0, start(temp.getRoot()));
            assertTrue(output.contains("Started DascApplication"));
        } finally {
            // Deleting the names again in finally leaves no records behind for later runs, whether
            // the test passes or fails.
            jdbcTemplate.update(forget, (Object[]) PENDING);
        }
    }

    /** Runs DascApplication.main in a new JVM, with the given folder or jar first on the classpath. */
    private int start(File first) throws Exception {
        // The child uses the same Java runtime as the test. web-environment=false keeps it from
        // binding the port this test's own context already holds.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
                first + File.pathSeparator + System.getProperty("java.class.path"),
                "com.melnelor.DascApplication", "--spring.main.web-environment=false")
                .redirectErrorStream(true).start();
        // The "\A" delimiter makes the whole stream one token. Reading it before waitFor drains
        // the pipe, so a child with a lot of output cannot block.
        output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return process.waitFor();
    }

    @Test
    public void determineFileEncodeFallsBackToGbk() throws Exception {
        // The Chinese comment supplies non-ASCII text, whose bytes differ between UTF-8 and GBK.
        String script = "-- 补丁脚本：为用户表增加备注字段，记录创建人与修改人的中文姓名\n"
                + "alter table t_user add remark varchar(200);\n";
        assertEquals("UTF-8", executor.determineFileEncode(write(script, "UTF-8")));
        // The GBK-written bytes are expected to be reported as GB18030, not GBK.
        assertEquals("GB18030", executor.determineFileEncode(write(script, "GBK")));
        // Pure ASCII bytes are valid in every candidate charset, and the expected answer here is
        // GBK.
        assertEquals("GBK", executor.determineFileEncode(write("select 1;\n", "US-ASCII")));
    }

    /**
     * Each call writes the encoded text to a fresh temporary file, which the TemporaryFolder rule
     * removes after the test.
     */
    private File write(String text, String charset) throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        return file;
    }
}
