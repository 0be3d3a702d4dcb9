/*
 * Carries a map of named values as a message; hash code and equality against another
 * ProfileMessage depend only on that map.
 */
package edu.mit.media.ie.shair.middleware.message;

import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.util.Map;

public class ProfileMessage extends RawMessage {
	private static final long serialVersionUID = 76895372735143L;
	private final Map<String, Object> profile;
	
	public ProfileMessage(Map<String, Object> profile) {
		this.profile = profile; 	
	}
	
	public Map<String, Object> getProfile(){
		return this.profile;
	}
	
	public int hashCode(){
		return this.profile == null ? 0 : this.profile.hashCode();
	}
	
	public boolean equals(Object obj){
		if (this == obj)
			return true;
		// Other types fall back to the superclass comparison.
		if (!(obj instanceof ProfileMessage))
			return super.equals(obj);
		ProfileMessage other = (ProfileMessage) obj;
		// Same map or both null is equal; a null map never equals a non-null one.
		return other.profile == this.profile ? true :
			this.profile == null ? false :
				this.profile.equals(other.profile);
	}
}
