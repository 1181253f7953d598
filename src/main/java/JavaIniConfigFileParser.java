/*
 * Reads an INI-style file into named sections of key/value pairs, then copies four [Package]
 * entries into fields inherited from ConfigFileParser. ParseConfigFile must run first because
 * GetIniValue only looks in the section table that ParseIniFile fills. Bad lines are passed to
 * parseError, which only logs them, and parsing continues with the next line. Whole-file failures,
 * such as a missing file or an exception, make the parse return false. Among the entries,
 * RegisterCbFunc and PackageExe must be non-empty for ParseConfigFile to return true, while
 * PackageDepend and PackageNotifyOnClose are optional.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Hashtable;
import java.util.LinkedHashMap;

final public class JavaIniConfigFileParser extends ConfigFileParser
{
    /**
     * Maps each section name to its Section. Only ParseIniFile fills it and nothing clears it, so
     * parsing a second file merges into the same table.
     */
    Hashtable m_sections = null;
    public static final String COMMENTS = ";#";
    public static final char OPERATOR = '=';
    public static final char SECTION_BEGIN = '[';
    public static final char SECTION_END = ']';

    public JavaIniConfigFileParser(String full_file_name)
    {
        super(full_file_name);
        this.m_sections = new Hashtable();
    }

    @Override
    public boolean ParseConfigFile()
    {
        CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Java - ParseConfigFile Entering (m_FileName=" + this.m_fileName + ")");
        if (!ParseIniFile(this.m_fileName))
        {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Failed to parse INI file " + this.m_fileName);
            return false;
        }
        boolean retVal = true;

        // The default is used only when the section or key is absent. A key that is present with
        // an empty value yields an empty string and fails the check below.
        this.m_registerCbFunc = GetIniValue("Package", "RegisterCbFunc", "RegisterCshellCallback");
        if (this.m_registerCbFunc.length() <= 0)
        {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Error getting [Package] RegisterCbFunc");
            retVal = false;
        }
        else
        {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Package] RegisterCbFunc =" + this.m_registerCbFunc);
        }
        // PackageExe is required: with an empty default, a missing key makes the result false. The
        // optional keys after it are still read and stored.
        this.m_ExeFileName = GetIniValue("Package", "PackageExe", "");
        if (this.m_ExeFileName.length() <= 0)
        {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Error getting [Package] PackageExe");
            retVal = false;
        }
        else
        {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Package] PackageExe =" + this.m_ExeFileName);
        }
        this.m_PackageDepend = GetIniValue("Package", "PackageDepend", "");
        if (this.m_PackageDepend.length() > 0) {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Package] PackageDepend =" + this.m_PackageDepend);
        }
        this.m_PackageNotifyOnClose = GetIniValue("Package", "PackageNotifyOnClose", "");
        if (this.m_PackageNotifyOnClose.length() > 0) {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 4, 0, "[Package] PackageNotifyOnClose =" + this.m_PackageNotifyOnClose);
        }
        return retVal;
    }

    /**
     * Reads the file line by line and tracks the current section. Returns true once the whole file
     * has been read, even if bad lines were reported. Returns false if the file is missing or any
     * other exception is thrown.
     */
    public boolean ParseIniFile(String fileName)
    {
        try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(fileName))))
        {


            String SectionName = null;
            Section currentSection = null;

            String line = reader.readLine();
            while (line != null)
            {
                line = line.trim();
                // Blank lines are skipped, as are lines whose first non-space character is ';' or
                // '#'. A marker later in a line is not a comment, so "a=1 ;x" keeps the value "1
                // ;x".
                if ((line.length() != 0) && (COMMENTS.indexOf(line.charAt(0)) < 0)) {
                    if (line.charAt(0) == SECTION_BEGIN)
                    {
                        if (line.charAt(line.length() - 1) != SECTION_END) {
                            parseError(line, reader.getLineNumber());
                        }
                        SectionName = line.substring(1, line.length() - 1).trim();
                        if (SectionName.length() == 0) {
                            parseError(line, reader.getLineNumber());
                        }
                        // A repeated header reopens the existing Section, so keys from both blocks
                        // merge. A later duplicate key replaces the earlier value.
                        currentSection = (Section)this.m_sections.get(SectionName);
                        if (currentSection == null)
                        {
                            currentSection = new Section(SectionName);
                            this.m_sections.put(SectionName, currentSection);
                        }
                    }
                    else
                    {
                        if (currentSection == null) {
                            parseError(line, reader.getLineNumber());
                        }
                        // The first '=' splits the line, so "url=a=b" gives name "url" and value
                        // "a=b". An index of -1 means there is no operator, and 0 means there is
                        // no name; either way the line is reported and not stored.
                        int idx = line.indexOf(OPERATOR);
                        if (idx <= 0) {
                            parseError(line, reader.getLineNumber());
                        } else if (currentSection != null) {
                            // only a key line inside a section is kept: a line in error is skipped
                            String name = line.substring(0, idx).trim();
                            String value = line.substring(idx + 1).trim();

                            if (name.length() == 0) {
                                parseError(line, reader.getLineNumber());
                            }
                            currentSection.put(name, value);
                        }
                    }
                }
                line = reader.readLine();
            }
            return true;
        }
        catch (FileNotFoundException e)
        {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Inifile (" + fileName + ") doesn't exists. Return false");
            return false;
        } catch (Exception e) {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "ParseIniFile Error");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only logs the line and its number; parsing is not stopped.
     */
    protected void parseError(String line, int lineNumber) {
        CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "parse error (at line: " + lineNumber + "): " + line);
    }

    public String GetIniValue(String sectionName, String keyName, String defaultValue)
    {
        // Lookups are case-sensitive, since names are stored exactly as written after trimming.
        Section s = (Section)this.m_sections.get(sectionName);

        if (s == null)
        {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Can't find section" + sectionName + " Returning default value (" + defaultValue + ")");

            return defaultValue;
        }

        String value = (String)s.get(keyName);

        if (value == null)
        {
            CpIs.tderror(CpIs.TdTopicCshellPackage, 2, 0, "Can't find value for key " + keyName + " Returning default value (" + defaultValue + ")");

            return defaultValue;
        }

        return value;
    }

    /**
     * Holds one section's keys and values in the order they first appeared, with the section name
     * kept alongside.
     */
    public class Section extends LinkedHashMap
    {
        private String _name;

        public Section(String name)
        {
            this._name = name;
        }
    }
}
