/*
 * Loads one table at a time into the shared instance: load reads the whole resource as UTF-8,
 * scans its lines for the header of the id asked for, and keeps each non-empty line after that
 * header as a row until the next header. getRows returns that table until close or the next load
 * replaces it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a table from a text file path.txt (UTF-8). A line "@id" starts the table of that id; each line after it
 * is a row, its cells parted by tabs: a whole number is an Integer, anything else a String.
 */
public class Database
{
    private static Database instance;
    private Object rows[][];

    public static Database getInstance()
    {
        if(instance == null)
            instance = new Database();
        return instance;
    }

    public boolean load(String path, Integer id)
    {
        // Cleared first, so a failed load leaves getRows returning null.
        rows = null;
        InputStream input = getClass().getResourceAsStream(path + ".txt");
        if(input == null)
            return false;
        String text;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            for(int n; (n = input.read(buffer)) > 0;)
                bytes.write(buffer, 0, n);
            input.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        }
        catch(IOException exception)
        {
            return false;
        }
        Vector table = null;
        int start = 0;
        while(start < text.length())
        {
            int end = text.indexOf('\n', start);
            if(end < 0)
                end = text.length();
            String line = text.substring(start, end);
            start = end + 1;
            // Stripping the carriage return lets files with CRLF line ends parse the same as files
            // with plain newlines.
            if(line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            if(line.startsWith("@"))
            {
                // A second header ends the wanted table; headers before it are only compared, so
                // lines under other ids are skipped.
                if(table != null)
                    break;
                // A header whose text after @ is not a whole number makes parseInt throw out of
                // load.
                if(Integer.parseInt(line.substring(1).trim()) == id.intValue())
                    table = new Vector();
            } else
            if(table != null && line.length() > 0)
                table.addElement(parseRow(line));
        }
        if(table == null)
            return false;
        rows = new Object[table.size()][];
        table.copyInto(rows);
        return true;
    }

    private static Object[] parseRow(String line)
    {
        Vector cells = new Vector();
        int start = 0;
        while(true)
        {
            int end = line.indexOf('\t', start);
            String cell = line.substring(start, end < 0 ? line.length() : end);
            // For example, the line "12\tgold\t-3" gives the row 12, "gold", -3, with both numbers
            // as Integer.
            cells.addElement(isNumber(cell) ? (Object)Integer.valueOf(cell) : (Object)cell);
            if(end < 0)
                break;
            start = end + 1;
        }
        Object row[] = new Object[cells.size()];
        cells.copyInto(row);
        return row;
    }

    private static boolean isNumber(String cell)
    {
        int first = cell.startsWith("-") ? 1 : 0;
        // A lone minus, a cell over ten characters, or a leading plus as in "+5" keeps the cell a
        // String.
        if(cell.length() <= first || cell.length() > 10)
            return false;
        for(int i = first; i < cell.length(); i++)
            if(cell.charAt(i) < '0' || cell.charAt(i) > '9')
                return false;
        return true;
    }

    public Object[][] getRows()
    {
        return rows;
    }

    public void close()
    {
        rows = null;
    }
}
