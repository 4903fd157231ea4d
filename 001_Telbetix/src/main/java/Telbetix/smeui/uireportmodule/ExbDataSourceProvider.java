/*
 * Supplies JasperReports with data sources over one EXB grid document. Each create call wraps a
 * fresh clone of the document held since construction in an ExbDataSource, so a report and its
 * subreports each get their own copy. Field discovery is not offered: getFields always throws.
 */
package Telbetix.smeui.uireportmodule;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataSourceProvider;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import org.dom4j.Document;

/**
 * Valore del parametro EXB_DATA_SOURCE_PROVIDER: fornisce al report (e ai sottoreport) una
 * ExbDataSource sulle righe della griglia dei dati.
 */
public class ExbDataSourceProvider implements JRDataSourceProvider {

    private final Document iExbDocument;

    public ExbDataSourceProvider(Document aExbDocument) {
        iExbDocument = aExbDocument;
    }

    public boolean supportsGetFieldsOperation() {
        return false;
    }

    public JRField[] getFields(JasperReport aReport) throws JRException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public JRDataSource create(JasperReport aReport) throws JRException {
        // The clone stops sources made by different calls from sharing one document; the second
        // argument is always null.
        return new ExbDataSource((Document) iExbDocument.clone(), null);
    }

    public void dispose(JRDataSource aDataSource) throws JRException {
    }
}
