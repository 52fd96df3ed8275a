package com.velvavel.beercloud;

public class UPCHelper {
    /*
     * Expands an 8 digit UPC-E code to a 12 digit UPC-A code.
     * Any other input is returned unchanged.
     */
public static String convert_UPCE_to_UPCA(String upc_value)
    {
        // Only the length is checked. The characters are not verified to be digits.
        if(upc_value.length() != 8)
            return upc_value; //This isn't UPC-E

        // This should strip out the 6 digits
        String six_digit_code = upc_value.substring(1,7);

        // Turn the string into a character array
        char[] digits = six_digit_code.toCharArray();

        String mfrnum;
        String itemnum;

        // The last payload digit selects the expansion pattern. For example, "01234565" has
        // payload 123456 and pattern 6, giving manufacturer 12345, item 00006 and the result
        // "012345000065".
        if (digits[5] == '0' || digits[5]=='1'|| digits[5]=='2')
        {
            mfrnum = ""+ digits[0] + digits[1] + digits[5] + "00";
            itemnum = "00"+digits[2]+digits[3]+digits[4];
        }
        else if(digits[5]=='3')
        {
            mfrnum= ""+ digits[0] + digits[1] + digits[2] + "00";
            itemnum = "000"+digits[3]+digits[4];
        }
        else if(digits[5]=='4')
        {
            mfrnum = "" + digits[0] + digits[1] + digits[2] + digits[3] + "0";
            itemnum = "0000" + digits[4];
        }
        else
        {
            mfrnum = "" + digits[0] + digits[1] + digits[2] + digits[3] + digits[4];
            itemnum = "0000" + digits[5];
        }
        // The number system (0 or 1) and the check digit are copied unchanged from the input.
        return upc_value.charAt(0) + mfrnum + itemnum + upc_value.charAt(upc_value.length()-1);
    }

}
