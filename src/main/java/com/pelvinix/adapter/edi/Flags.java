/*
 * Decodes a schema-option bit mask into booleans and holds the envelope segment tags for a syntax
 * mode: 'X' gets ISA/IEA/GS/GE with interactive forced off, and 'E' gets EDIFACT tags that
 * setEdifactGroups can switch later.
 */
package com.pelvinix.adapter.edi;

class Flags {
  char m_mode;
  int m_xalan;
  boolean
    m_notes,
      m_enums,
      m_names,
      m_inter;
  String
    m_fileFirst,
    m_fileLast,
    m_groupFirst,
    m_groupLast;

  public Flags(char mode, int flags) {
    m_mode = mode;
    m_xalan = 0;
    if ((flags & Schema.EDIXSD_XALAN_MODE) != 0) m_xalan = 99;
    m_notes = ((flags & Schema.EDIXSD_ADD_COMMENTS) != 0);
    m_enums = ((flags & Schema.EDIXSD_EXPAND_ENUMS) != 0);
    m_names = ((flags & Schema.EDIXSD_LONG_NAMES) != 0);
    m_inter = ((flags & Schema.EDIXSD_INTERACTIVE) != 0);
    switch (mode) {
      case 'X':
        m_inter = false;
        m_fileFirst = "ISA";
        m_fileLast = "IEA";
        m_groupFirst = "GS";
        m_groupLast = "GE";
        break;
      case 'E':
        setEdifactGroups(null);
        break;
      default:
        break;
    }
  }

  /**
   * Changing this does not recompute the tags; call setEdifactGroups afterwards for it to take
   * effect.
   */
  public void setInter(boolean inter) { m_inter = inter; }

  void setEdifactGroups(String header) {
    // Interactive tags need both m_inter and a header not starting with '3'. "40000" gives UIB/UIZ
    // with no group tags, while "30000" or null gives UNB/UNZ/UNG/UNE.
    if (m_inter && header != null && header.length() >= 1 && header.charAt(0) != '3') {
      m_fileFirst = "UIB";
      m_fileLast = "UIZ";
      m_groupFirst = null;
      m_groupLast = null;
    } else {
      m_fileFirst = "UNB";
      m_fileLast = "UNZ";
      m_groupFirst = "UNG";
      m_groupLast = "UNE";
    }
  }
}
