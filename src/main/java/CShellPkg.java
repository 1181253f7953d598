// SKELETON: to be filled (issue 3)
public class CShellPkg {
	public static final Class[] CB_REG_FUNC_DEF = new Class[] { Object.class };
	public static final Class[] RUN_ACTION_FUNC_DEF = new Class[] { String[].class };
}
