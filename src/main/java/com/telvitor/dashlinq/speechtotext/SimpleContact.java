/*
 * Contact with a list of phone numbers whose text form is just its name.
 */
package com.telvitor.dashlinq.speechtotext;

import java.util.ArrayList;
import java.util.List;

/* default */ class SimpleContact extends BaseContact {
  List<String> mPhones = new ArrayList<>();

  @Override
  public String toString() {
    return mName;
  }
}
