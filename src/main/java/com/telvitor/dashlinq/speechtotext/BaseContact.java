/*
 * Package-private holder of three strings for a contact: an identifier, a name and a photo value.
 */
package com.telvitor.dashlinq.speechtotext;

class BaseContact {
    String mId;
    String mName;
    String mPhoto;
}
