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
    if ((flags & 0x10000) != 0) m_xalan = 99;
    m_notes = ((flags & 0x20000) != 0);
    m_enums = ((flags & 0x40000) != 0);
    m_names = ((flags & 0x80000) != 0);
    m_inter = ((flags & 0x100000) != 0);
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

  public void setInter(boolean inter) { m_inter = inter; }

  void setEdifactGroups(String header) {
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
