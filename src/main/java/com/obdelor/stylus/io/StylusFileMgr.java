package com.obdelor.stylus.io;

/**
 * Stand-in for the product's licensing: the licence records of the features
 * ("API", "adapter", "EDI", "DDXQ") and the licence manager that unlocks them.
 * <p>
 * The product's licensing is not part of this code.  Its licence manager
 * accepts no key, so no feature is ever authorized and every licence check
 * refuses with the error that licenseThrow gives.
 */
public class StylusFileMgr
{
	private static final LicenseManager s_licenseManager = new LicenseManager();

	// Not instantiable.
	private StylusFileMgr()
	{
	}

	/**
	 * Get the licence record of a feature.  Never throws.
	 * @param feature the name of the feature, such as "API".
	 */
	public static CFSData getCFSData(String feature)
	{
		return new CFSData(feature);
	}

	/**
	 * Get the licence manager that unlocks the features.
	 */
	public static LicenseManager getLicenseManager()
	{
		return s_licenseManager;
	}

	/**
	 * The licence record of one feature.
	 */
	public static class CFSData
	{
		private String m_feature;
		private String m_errMsg;

		private CFSData(String feature)
		{
			m_feature = feature;
		}

		/**
		 * True only when the licence manager has accepted a licence for this feature.
		 */
		public boolean isAuthorized()
		{
			if (s_licenseManager.isAccepted(m_feature))
				return true;
			m_errMsg = "No licence for the feature \"" + m_feature + "\" has been accepted.";
			return false;
		}

		/**
		 * Throw the error that tells the caller a licence is needed.
		 * @param what the part of the product that was used.
		 */
		public void licenseThrow(String what)
		{
			isAuthorized();
			throw new RuntimeException("A licence is needed to use " + what + " " + m_errMsg);
		}

		/**
		 * The reason the last check refused, or null.
		 */
		public String getErrMsg()
		{
			return m_errMsg;
		}
	}

	/**
	 * The licence manager.  The product's licensing is not part of this code,
	 * so it accepts no key and no feature.
	 */
	public static class LicenseManager
	{
		private LicenseManager()
		{
		}

		/**
		 * Try a licence key.
		 * @return false: no key is accepted here.
		 */
		public boolean unlockAPI(String licenseKey)
		{
			return false;
		}

		boolean isAccepted(String feature)
		{
			return false;
		}
	}
}
