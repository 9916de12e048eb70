// Stand-in for the Radaee PDF SDK's VPage (not served by any registry): a page as handed to OnPageDisplayed.
package com.radaee.view;

public class VPage {
    final int pageno;

    VPage(int pageno) {
        this.pageno = pageno;
    }
}
