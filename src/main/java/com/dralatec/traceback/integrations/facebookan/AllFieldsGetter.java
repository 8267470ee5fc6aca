package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class AllFieldsGetter
    implements IntegrationUtils.FieldGetter
{

    AllFieldsGetter(FacebookAdTracker tracker)
    {
        owner = tracker;
    }

    @Override
    public final Field[] get(Object obj)
    {
        // The true matches is passed to IntegrationUtils.getFields. The owner reference is kept but
        // not used.
        return IntegrationUtils.getFields(obj, true);
    }

    private FacebookAdTracker owner;
}
