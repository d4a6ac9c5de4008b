/*
 * Runs as a command-line program that fills a compiled JasperReports report from a database
 * connection and writes it to a file in one of seven formats. main passes its three arguments to
 * generateReport, which loads settings into the inherited properties field, picks the inherited
 * conpg or conmysql connection, and fills the report with the map from getParameters. It then
 * hands the filled report to the export method matching a format number. Each export method writes
 * under the configured destination directory and returns only the file name, which generateReport
 * prints to standard output. The properties field must be loaded before getParameters or any
 * export method runs, because they all read it.
 */
package br.pelvidex.ufpel.ces.jasperreportgenerate;

import br.pelvidex.ufpel.ces.jasperreportgenerate.database.Connect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.oasis.JROdsExporter;
import net.sf.jasperreports.engine.export.oasis.JROdtExporter;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Main extends Connect {

    /**
     * Holds the most recently filled report; each generateReport call overwrites it.
     */
    private JasperPrint report;

    public static void main(String[] args) {
        // Expects the compiled report path, a JSON object text and a format number, in that order;
        // fewer than three arguments throws ArrayIndexOutOfBoundsException.
        new Main().generateReport(args[0], args[1], args[2]);
    }

    public void generateReport(String nameReportJasper, String params, String format) {
        try {
            // The path is resolved against the process working directory, not this class's
            // location.
            File file = new File("../settings_jasper.properties");
            properties = new Properties();
            FileInputStream fis = new FileInputStream(file);
            try {
                properties.load(fis);
            } finally {
                fis.close();
            }

            Random random = new Random();
            // Replaces a minus sign with one random digit so the name has no dash, e.g. -42 with
            // digit 7 becomes 742; names come from random values and are not checked for
            // collisions.
            String nomeGeradoReport = String.valueOf(random.nextLong()).replaceAll("-", String.valueOf(random.nextInt(10)));

            // A missing database.default property makes getProperty return null, so this
            // comparison throws NullPointerException; any value other than postgres selects
            // conmysql.
            if (properties.getProperty("database.default").equals("postgres")) {
                report = JasperFillManager.fillReport(nameReportJasper, getParameters(params, nameReportJasper), conpg);
            } else {
                report = JasperFillManager.fillReport(nameReportJasper, getParameters(params, nameReportJasper), conmysql);
            }

            // A non-numeric format throws NumberFormatException, which neither catch clause
            // handles; numbers outside 1 to 7 fill the report but export and print nothing.
            switch (Integer.parseInt(format)) {
                case 1:
                    System.out.println(generatePDF(report, nomeGeradoReport));
                    break;
                case 2:
                    System.out.println(generateHTML(report, nomeGeradoReport));       
                    break;
                case 3:
                    System.out.println(generateXML(report, nomeGeradoReport));
                    break;
                case 4:
                    System.out.println(generateXLS(report, nomeGeradoReport));
                    break;
                case 5:
                    System.out.println(generateCSV(report, nomeGeradoReport));
                    break;
                case 6:
                    System.out.println(generateODT(report, nomeGeradoReport));
                    break;
                case 7:
                    System.out.println(generateODS(report, nomeGeradoReport));
                    break;
                default:
                    break;
            }


        } catch (IOException ex) {
            // On I/O or report errors nothing is printed to standard output, so a caller reading
            // the file name gets an empty result.
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JRException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String generatePDF(JasperPrint report, String nameReport) throws JRException {
        // The directory property is concatenated directly with the name, so it needs a trailing
        // path separator.
        JasperExportManager.exportReportToPdfFile(report, properties.getProperty("jasper.base_dir_destino") + nameReport + ".pdf");

        return nameReport + ".pdf";
    }

    public String generateHTML(JasperPrint report, String nameReport) throws JRException {
        JasperExportManager.exportReportToHtmlFile(report, properties.getProperty("jasper.base_dir_destino") + nameReport + ".html");

        return nameReport + ".html";
    }

    public String generateXML(JasperPrint report, String nameReport) throws JRException {
        // The true argument embeds images in the XML file instead of writing them separately.
        JasperExportManager.exportReportToXmlFile(report, properties.getProperty("jasper.base_dir_destino") + nameReport + ".xml", true);

        return nameReport + ".xml";
    }

    public String generateXLS(JasperPrint report, String nameReport) throws JRException {
        JRXlsExporter exportXLS = new JRXlsExporter();

        exportXLS.setParameter(JRExporterParameter.JASPER_PRINT, report);
        exportXLS.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, properties.getProperty("jasper.base_dir_destino") + nameReport + ".xls");
        exportXLS.setParameter(JRExporterParameter.IGNORE_PAGE_MARGINS, Boolean.TRUE);
        exportXLS.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
        exportXLS.exportReport();

        return nameReport + ".xls";
    }

    public String generateCSV(JasperPrint report, String nameReport) throws JRException {
        JRCsvExporter exportCSV = new JRCsvExporter();

        exportCSV.setParameter(JRCsvExporterParameter.JASPER_PRINT, report);
        // Fields are separated by a pipe and records by a bare newline, not a comma and CRLF.
        exportCSV.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, "|");
        exportCSV.setParameter(JRCsvExporterParameter.RECORD_DELIMITER, "\n");
        exportCSV.setParameter(JRCsvExporterParameter.OUTPUT_FILE_NAME, properties.getProperty("jasper.base_dir_destino") + nameReport + ".csv");
        exportCSV.setParameter(JRCsvExporterParameter.CHARACTER_ENCODING, "UTF-8");
        exportCSV.exportReport();

        return nameReport + ".csv";
    }

    public String generateODT(JasperPrint report, String nameReport) throws JRException {
        JROdtExporter exportODT = new JROdtExporter();

        exportODT.setParameter(JRExporterParameter.JASPER_PRINT, report);
        exportODT.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, properties.getProperty("jasper.base_dir_destino") + nameReport + ".odt");
        // Zero offsets place page content at the document's top-left corner.
        exportODT.setParameter(JRExporterParameter.OFFSET_X, new Integer(0));
        exportODT.setParameter(JRExporterParameter.OFFSET_Y, new Integer(0));
        exportODT.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
        exportODT.exportReport();

        return nameReport + ".odt";
    }

    public String generateODS(JasperPrint report, String nameReport) throws JRException {
        JROdsExporter exportODS = new JROdsExporter();

        exportODS.setParameter(JRExporterParameter.JASPER_PRINT, report);
        exportODS.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, properties.getProperty("jasper.base_dir_destino") + nameReport + ".ods");
        // Unlike the other spreadsheet and text exporters, no character encoding is set here.
        exportODS.exportReport();

        return nameReport + ".ods";
    }

    public Map getParameters(String params, String nameReportCompilado) {
        Map parameters = new HashMap();
        parameters.put("IMG_REPORT_1", properties.getProperty("jasper.img_report_1"));
        String[] nameReport = nameReportCompilado.split("/");
        // Keeps the last three path segments, e.g. a/b/c/d.jasper gives b/c/d.jasper; a path with
        // fewer than three segments throws ArrayIndexOutOfBoundsException.
        parameters.put("NAME_REPORT_COMPILAD", nameReport[nameReport.length - 3] + "/" + nameReport[nameReport.length - 2] + "/" + nameReport[nameReport.length - 1] );
        parameters.put("INSTITUICAO", properties.getProperty("jasper.instituicao"));
        parameters.put("SETOR", properties.getProperty("jasper.setor"));
        // Fixes the report locale to Brazilian Portuguese for formatting dates and numbers.
        parameters.put("REPORT_LOCALE", new Locale("pt", "BR"));

        // params must be JSON object text: invalid JSON parses to null and fails at keySet, and a
        // JSON array fails the cast.
        JSONObject obj = (JSONObject) JSONValue.parse(params);

        Iterator iter = obj.keySet().iterator();
        while (iter.hasNext()) {
            // Entries from JSON are put after the fixed ones, so a JSON key with the same name
            // replaces a fixed value such as SETOR.
            Object object = iter.next();
            // Every value but null is stored as its string form, so numbers and booleans reach the
            // report as text.
            parameters.put(object.toString(), obj.get(object) == null ? null : obj.get(object).toString());
        }

        return parameters;
    }
}
