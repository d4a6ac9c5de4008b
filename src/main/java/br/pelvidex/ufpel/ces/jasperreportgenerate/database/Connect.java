/*
 * Opens one JDBC connection from a properties file and keeps it, with the properties, in protected
 * fields for subclasses and package code.
 */
package br.pelvidex.ufpel.ces.jasperreportgenerate.database;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Connect {

    protected Properties properties;
    /**
     * At most one of conpg and conmysql is set; the other stays null, as both do when loading or
     * connecting fails.
     */
    protected Connection conpg;
    protected Connection conmysql;

    public Connect() {
        try {
            // The same settings file that Main reads, one level above the working directory.
            properties = new Properties();
            try (FileInputStream fis = new FileInputStream("../settings_jasper.properties")) {
                properties.load(fis);
            }

            // Only the connection that database.default selects is opened, by the same rule as Main.
            if (properties.getProperty("database.default").equals("postgres")) {
                conpg = open("database.postgres");
            } else {
                conmysql = open("database.mysql");
            }
        } catch (IOException | SQLException ex) {
            // Failures are only logged, so construction still completes and callers must check the
            // connection fields for null.
            Logger.getLogger(Connect.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Prefix database.mysql reads keys database.mysql.url, .user and .password.
     */
    private Connection open(String prefix) throws SQLException {
        return DriverManager.getConnection(properties.getProperty(prefix + ".url"),
                properties.getProperty(prefix + ".user"), properties.getProperty(prefix + ".password"));
    }
}
