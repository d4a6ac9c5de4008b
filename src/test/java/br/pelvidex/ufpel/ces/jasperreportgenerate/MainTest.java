/*
 * Runs Main end to end against PostgreSQL and MySQL servers and checks what it prints and writes.
 * setUp loads the shipped settings, points output at out/, seeds both servers with the example
 * data plus a row naming each server, and counts SEVERE records on Main's logger. Each test goes
 * through run, which rewrites the settings file Main reads one level up and captures the file name
 * Main prints.
 */
package br.pelvidex.ufpel.ces.jasperreportgenerate;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs Main from target/test-run on the example report, with the shipped settings copied to target/. */
class MainTest {

    static final String REPORT = "../reports/example/report.jasper";
    /**
     * Shared by all tests; run sets database.default on it, so each written file carries every
     * setting plus the latest choice.
     */
    static final Properties settings = new Properties();
    static final Logger log = Logger.getLogger(Main.class.getName());
    /**
     * Accumulates across tests, so a test that checks it sets it to zero first.
     */
    static int severe;

    @BeforeAll
    static void setUp() throws Exception {
        settings.load(new FileInputStream("../../settings_jasper.properties"));
        // Main writes into out/, which the tests then read.
        settings.setProperty("jasper.base_dir_destino", "out/");
        settings.setProperty("jasper.img_report_1", new File("../../example/blank.png").getAbsolutePath());
        new File("out").mkdirs();
        // Seeds before any test runs, marker rows included.
        load(true);
        log.addHandler(new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) severe++;
            }
            public void flush() { }
            public void close() { }
        });
    }

    @AfterAll
    static void tearDown() throws Exception {
        load(false);
    }

    /** Loads the example data into both servers; marked adds a row that names its server. */
    static void load(boolean marked) throws Exception {
        for (String db : new String[] {"postgres", "mysql"}) {
            String key = "database." + db;
            try (Connection con = DriverManager.getConnection(settings.getProperty(key + ".url"),
                    settings.getProperty(key + ".user"), settings.getProperty(key + ".password"))) {
                // Each non-blank piece between semicolons is run as its own statement.
                for (String sql : Files.readString(Path.of("../../example/data.sql")).split(";")) {
                    if (!sql.isBlank()) con.createStatement().execute(sql);
                }
                if (marked) {
                    // Row 4 reads "only postgres" or "only mysql", so a report shows which server
                    // filled it.
                    PreparedStatement insert = con.prepareStatement("INSERT INTO exemplo (id, nome) VALUES (?, ?)");
                    insert.setInt(1, 4);
                    insert.setString(2, "only " + db);
                    insert.execute();
                }
            }
        }
    }

    /** Writes the settings with this database.default (no file when null), runs Main, returns what it printed. */
    static String run(String database, String report, String params, String format) throws Exception {
        File file = new File("../settings_jasper.properties");
        // Deleted first, so a null database leaves no settings file at all.
        file.delete();
        if (database != null) {
            settings.setProperty("database.default", database);
            try (OutputStream out = new FileOutputStream(file)) {
                settings.store(out, null);
            }
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Main reports the output file name on standard output, so it is captured here.
        System.setOut(new PrintStream(printed));
        try {
            Main.main(new String[] {report, params, format});
        } finally {
            System.setOut(stdout);
        }
        // Trimming drops the line break, leaving a bare name that matches the pattern and resolves
        // under out/.
        return printed.toString().trim();
    }

    static String csv(String database, String params) throws Exception {
        // Code 5 is the CSV format, per the table in the format test.
        return Files.readString(Path.of("out", run(database, REPORT, params, "5")));
    }

    @Test
    void eachFormatCodeWritesItsFileHoldingTheRows() throws Exception {
        // Indexed by code minus one: the extension Main should use and text expected in the file.
        String[][] formats = {{"pdf", "%PDF"}, {"html", "Carla"}, {"xml", "Carla"}, {"xls", "\u00d0\u00cf\u0011\u00e0"},
            {"csv", "3|Carla"}, {"odt", "PK"}, {"ods", "PK"}};
        for (int code = 1; code <= 7; code++) {
            String name = run("postgres", REPORT, "{}", String.valueOf(code));
            assertTrue(name.matches("\\d+\\." + formats[code - 1][0]), name);
            // ISO-8859-1 maps every byte to one char, so binary headers match as written.
            assertTrue(new String(Files.readAllBytes(Path.of("out", name)), ISO_8859_1).contains(formats[code - 1][1]), name);
        }
    }

    @Test
    void fillsFromTheDatabaseThatTheSettingNames() throws Exception {
        assertTrue(csv("postgres", "{}").contains("4|only postgres"));
        assertTrue(csv("mysql", "{}").contains("4|only mysql"));
    }

    @Test
    void jsonParametersReachTheReportAsTextAndOverrideTheFixedOnes() throws Exception {
        // The number 123 must reach the report as text, and SETOR must replace the fixed value.
        String csv = csv("postgres", "{\"TITULO\":123,\"SETOR\":\"Outro setor\",\"NULO\":null}");
        assertTrue(csv.contains("|123 - Universidade Exemplo - Outro setor\n|reports/example/report.jasper - pt_BR\n"), csv);
    }

    @Test
    void anotherFormatCodeWritesAndPrintsNothing() throws Exception {
        int files = new File("out").list().length;
        // Code 8 is outside 1 to 7, so nothing is printed and no file is added.
        assertEquals("", run("postgres", REPORT, "{}", "8"));
        assertEquals(files, new File("out").list().length);
    }

    @Test
    void aMissingReportOrSettingsFileIsLoggedAndPrintsNothing() throws Exception {
        severe = 0;
        assertEquals("", run("postgres", "../reports/example/none.jasper", "{}", "1"));
        assertEquals("", run(null, REPORT, "{}", "1"));
        // Each failed run logs one SEVERE record to Main's logger.
        assertEquals(2, severe);
    }
}
