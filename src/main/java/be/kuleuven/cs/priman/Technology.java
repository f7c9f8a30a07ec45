/*
 * Names a technology with a dotted version, built either from numbers in code or from an XML
 * element's name and version attributes. The inner Version keeps the number array and orders
 * versions part by part. Equality between technologies looks only at the name.
 */
package be.kuleuven.cs.priman;

import java.io.Serializable;

import org.w3c.dom.Element;

public class Technology implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String name;
	private Version version;
	
	public Technology(String name, int ...versionNumbers){
		this.name = name;
		this.version = this.new Version(versionNumbers);
	}
	
	public Technology(Element el) {
		this.name = el.getAttribute("name");
		String v = el.getAttribute("version");
		// For example version 1.2.3 gives {1, 2, 3}; a non-numeric part makes Integer.parseInt
		// throw NumberFormatException.
		String[] ver = v.split("\\.");
		int ints[] = new int[ver.length];
		for (int i=0; i < ver.length; i++) {
			ints[i] = Integer.parseInt(ver[i]);
		}
		this.version = this.new Version(ints);
	}
	
	@Override
	public String toString() {
		return name + " V. " + version.toString();
	}

	public String getName() {
		return name;
	}

	public Version getVersion() {
		return version;
	}
	
	/**
	 * Overloads rather than overrides Object.equals and compares names only, so two versions of
	 * keychain count as equal.
	 */
	public boolean equals(Technology tech) {
		return name.equals(tech.name);
	}



	public class Version implements Serializable {

		private static final long serialVersionUID = 1L;
		
		int[] versionNumbers;
	
		public Version(int[] version) {
			this.versionNumbers = version;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Appends every number but the last followed by a dot, then the last one, e.g. {0, 0,
			// 1} prints 0.0.1.
			for (int i=0; i <= versionNumbers.length - 2 ; i++) {
				sb.append(versionNumbers[i]).append(".");
			}
			sb.append(versionNumbers[versionNumbers.length-1]);
			return sb.toString();
		}
		
		/**
		 * Returns 1 if this version is newer, -1 if older and 0 if equal. The first differing part
		 * decides; otherwise the longer one is newer. For example, 1.2.0 against 1.2 gives 1, and
		 * 1.2 against 1.3 gives -1.
		 */
		public int compare(Version v) {
			for (int i=0; i < Math.min(versionNumbers.length, v.versionNumbers.length); i++) {
				if(v.versionNumbers[i] < versionNumbers[i]) {
					return 1;
				}
				else if(v.versionNumbers[i] > versionNumbers[i]) {
					return -1;
				}
			}
			if (v.versionNumbers.length < versionNumbers.length) {
				return 1;
			}
			if (v.versionNumbers.length > versionNumbers.length) {
				return -1;
			}
			return 0;
		}
	}
}
