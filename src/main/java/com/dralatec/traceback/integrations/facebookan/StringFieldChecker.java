/*
 * Accepts a field during IntegrationUtils.getObjectField searches only when the field is declared
 * as String, holds a non-null value, and that value starts with the seven-byte prefix built by
 * decodePrefix; FacebookAdTracker uses it to find an interstitial's URL field.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

final class StringFieldChecker
  implements IntegrationUtils.ObjectFieldChecker
{

    private static final byte encodedTable[] = {58, 125, -21, -77, -15, -18, -22, 23, -8, -19};

    // Decodes the expected value prefix from encodedTable
    private static String decodePrefix()
    {
        // Seven bytes are built from a starting value, each next one being the previous minus
        // encodedTable[index] minus 19. The index rises before each store, so entries 4 through 9
        // are read, 9 being the table's last entry.
        int index = 3;
        int value = 102;
        byte decoded[] = new byte[7];
        int position = 0;
        while(true)
        {
            index++;
            decoded[position] = (byte)value;
            if(position == 6) break;
            position++;
            value = value - encodedTable[index] - 19;
        }
        return (new String(decoded, 0)).intern();
    }

    StringFieldChecker(FacebookAdTracker tracker)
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
            matches = value.startsWith(decodePrefix());
        }
		return matches;
    }

    private FacebookAdTracker owner;
}
