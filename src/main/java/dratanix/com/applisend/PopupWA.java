/*
 * Declares an empty class with only a no-argument constructor and no state.
 */
package dratanix.com.applisend;

public class PopupWA  {

    public PopupWA(){
    }
}
