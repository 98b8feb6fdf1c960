/*
 * Checks three small rules in one test. Phase instances compare by their int value, an AdErrorCode
 * prints its code and description, and NoopSubscriber completes an Observable with no values or
 * errors.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import app.ads.flow.AdErrorCode;
import app.instance.Phase;
import io.reactivex.Observable;

import java.lang.reflect.Constructor;

import org.junit.Test;

public class SmallRulesTest {

    @Test
    public void phaseByValueAdErrorCodeTextAndNoopSubscriberCompletes() throws Exception {
        // setAccessible lets reflection call the int constructor even if it is not public. The
        // fresh instance with value 1 must match Phase.ONE in equals and hashCode.
        Constructor<Phase> constructor = Phase.class.getDeclaredConstructor(int.class);
        constructor.setAccessible(true);
        Phase one = constructor.newInstance(1);
        assertEquals(Phase.ONE, one);
        assertEquals(Phase.ONE.hashCode(), one.hashCode());
        assertNotEquals(Phase.TWO, one);

        assertEquals("ErrorCode:{code='5002', desc='广告素材不存在'}", AdErrorCode.COMMON_NO_AD_ERROR.toString());

        Observable.create(new NoopSubscriber()).test().assertNoValues().assertNoErrors().assertComplete();
    }
}
