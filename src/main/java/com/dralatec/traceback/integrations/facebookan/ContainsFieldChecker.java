/*
 * Accepts a field during IntegrationUtils.getObjectField searches only when the field is declared
 * as String, holds a non-null value, and that value contains the five-byte marker built by
 * decodeMarker; FacebookAdTracker uses it to find a non-interstitial activity's ad info when the
 * intent carries none.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

final class ContainsFieldChecker
    implements IntegrationUtils.ObjectFieldChecker
{

    ContainsFieldChecker(FacebookAdTracker tracker)
    {
        owner = tracker;
    }

    @Override
    public final boolean check(IntegrationUtils.ObjectField objectField)
    {
        boolean matches = false;
        if(objectField.getField().getType().equals(String.class))
        {
            if(objectField.getValue() == null)
                return matches;
            String value = (String)objectField.getValue();
            matches = value.contains(decodeMarker());
        }
        return matches;
    }

    private static final byte encodedTable[] = {35, 122, 109, 26, -26, 6, 25, 19};

    // Decodes the searched marker from encodedTable
    private static String decodeMarker()
    {
        // Five bytes are built. The first is the starting value, and each next one is the previous
        // value minus encodedTable[index] plus 18, reading entries 4 through 7. The two-argument
        // String constructor turns each byte into one char with high byte 0, so no charset is
        // involved.
        byte decoded[] = new byte[5];
        int position = 0;
        int index = 4;
        int value = 60;
        while(true)
        {
            decoded[position] = (byte)value;
            if(position == 4) break;
            value = -encodedTable[index] + value + 18;
            index++;
            position++;
        }
        return (new String(decoded, 0)).intern();
    }

    private FacebookAdTracker owner;
}
