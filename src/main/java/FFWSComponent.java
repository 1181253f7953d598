/**
 * The browser flavour of the SWS package: ffsw.jar, installed into <temp>/CSHELL/ffsw; everything else as
 * SWSComponent.
 */
public class FFWSComponent extends SWSComponent {
	public FFWSComponent(int version) {
		super(version);
	}

	/**
	 * This name alone picks ffsw.jar and its install folder.
	 */
	protected String GetPackageName() {
		return "ffsw";
	}
}
