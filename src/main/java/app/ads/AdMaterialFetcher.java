/*
 * Requests the given URL through the ApiClient obtained as "AdMaterial", reads the reply as a
 * ValueHolder of p0_2, and maps each emission to the b field of the held value.
 */
package app.ads;

import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.p0_2;

import app.net.ApiClient;
import app.net.ValueHolder;

import app.net.type.ResponseType;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class AdMaterialFetcher {
    public Observable<ApkInfoDetails> fetchMaterial(String url) {
        ApiClient client = com.tapsdk.tapad.b_2.a().b("AdMaterial");
        return client.getObservable(new ResponseType<ValueHolder<p0_2>>(){}, url)
                .map(new Function<ValueHolder<p0_2>, ApkInfoDetails>() {
                    @Override
                    public ApkInfoDetails apply(ValueHolder<p0_2> holder) throws Exception {
                        return holder.value != null ? holder.value.b : null;
                    }
                });
    }
}
