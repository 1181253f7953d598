// SKELETON: to be filled (issue 3)
public class IniConfigFileParser extends ConfigFileParser {
	public IniConfigFileParser(String fileName) { super(fileName); }
	public boolean ParseConfigFile() { return false; }
}
