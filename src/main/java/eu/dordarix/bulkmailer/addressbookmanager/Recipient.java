package eu.dordarix.bulkmailer.addressbookmanager;

/**
 *  Store recipient's e-mail address and personal information
 *  and provides some methods to manage them.
 */
public class Recipient {

  /**
   * Display name.
   */
  public String displayName;

  /**
   * Email address.
   */
  public String address;

  /**
   * This item is reserved for other data fields.
   */
  public String[] otherFields;

  public String toString() {
    if ("".equals(this.displayName)) {
      return this.address;
    }
    else {
      return this.address + " (" + this.displayName + ")";
    }
  }

  public boolean isValid() {
    boolean valid = true;
    if (this.address.indexOf('@')==-1) {
      valid = false;
    } else {
      String local_part = this.address.substring(0,this.address.indexOf('@'));
      String domain_part  = "";
      if(this.address.indexOf('@')!=this.address.length()-1)
        domain_part  = this.address.substring(this.address.indexOf('@')+1);
      else
        valid=false;
      if (valid &&
         (this.address.charAt(0) == '@' ||
          this.address.charAt(0) == '.' ||
          local_part.charAt(local_part.length()-1) == '.' ||
          domain_part.charAt(domain_part.length()-1) == '.' ||
          domain_part.charAt(0) == '.' ||
          domain_part.indexOf(".") == -1 ))
           {
         valid = false;
      }
    }
    return valid;
  }

}
