package com.ixnotec.dragon.toolkit.vocon;

/**
 * This class holds the parameters that control how grammars are loaded by a <code>VoconRecognizer</code>.
 * <p>
 * Example usage:
 * <pre>
 * GrammarLoadParam param = new GrammarLoadParam.Builder().setOnlineCompile(false).build();
 * </pre>
 */
public class GrammarLoadParam {
	private final boolean _isOnlineCompile;
	private final String _delimiters;
	
	
	/**
	 * Values are captured at build time, so later builder calls do not change this object.
	 */
	private GrammarLoadParam(Builder builder) {
		_isOnlineCompile = builder.onlineCompile;
		_delimiters = builder.delimiters;
	}
	
	boolean isOnlineCompile() {
		return _isOnlineCompile;
	}
	
	String getDelimiters() {
		return _delimiters;
	}
	


	/**
	 * Builds <code>GrammarLoadParam</code> objects. Online compile is disabled by default.
	 */
	public static class Builder {
		/**
		 * Defaults: offline compile, and delimiters left unset (null).
		 */
		private boolean onlineCompile = false;
		private String delimiters = null;
		
		/**
		 * Determines whether the engine will compile the grammar offline or online during recognition.
		 * @param onlineCompile
		 *     <strong>true</strong> to enable online compile, <strong>false</strong> to disable it.
		 * @return
		 *     This builder object.
		 */
		public Builder setOnlineCompile(boolean onlineCompile) {
			this.onlineCompile = onlineCompile;
			return this;
		}
		

		/**
		 * Sets the token delimiters that will be used to seperate words during recognition.
		 * 
		 * @param delimiters
		 *     The delimiters string; it is stored as given, without validation.
		 * @return
		 *     This builder object.
		 */
		public Builder setDelimiters(String delimiters) {
			this.delimiters = delimiters;
			return this;
		}
		/**
		 * Instantiates the GrammarLoadParam object and applies all the values set into the builder to that
		 * object.
		 * 
		 * @return
		 *     The newly constructed GrammarLoadParam object.
		 */
		public GrammarLoadParam build() {
			return new GrammarLoadParam(this);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "RecognitionParam [_delimiters=" + _delimiters
				+ ", _isOnlineCompile=" + _isOnlineCompile + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false. Example: offline
		// compile with no delimiters gives 31 + 1237 = 1268.
		int result = prime + (_isOnlineCompile ? 1231 : 1237);
		
		// the delimiters only contribute when they are set
		if (_delimiters != null)
			result = prime * result + _delimiters.hashCode();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GrammarLoadParam other = (GrammarLoadParam) obj;
		if (_isOnlineCompile != other._isOnlineCompile)
			return false;
		// Null delimiters equal only null, which matches hashCode skipping them when unset.
		if (_delimiters == null) {
			if (other._delimiters != null)
				return false;
		} else if (!_delimiters.equals(other._delimiters))
			return false;
		return true;
	}
}
