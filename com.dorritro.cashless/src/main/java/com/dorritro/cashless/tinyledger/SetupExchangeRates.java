/*
 * Fills a caller-supplied map, keyed by source currency, with fixed rates between AUD and six
 * other currencies.
 */
package com.dorritro.cashless.tinyledger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SetupExchangeRates {
	
/**
 * Copies the varargs into a new ArrayList, which the caller can then extend.
 */
private List<ExchangeRate> createList(ExchangeRate ...rates) {
	List<ExchangeRate> forexList = new ArrayList<>();
	for (ExchangeRate er: rates) {
		forexList.add(er);
	}
	return forexList;
}
	
/**
 * Overwrites any lists already stored under these seven keys. Each non-AUD key gets its single
 * rate to AUD, and AUD gets all six outgoing rates, with rate equal to netRate in every entry.
 */
public SetupExchangeRates(Map<String, List<ExchangeRate>> rates) {

	ExchangeRate ssp = new ExchangeRate("SSP", "AUD", 1.1,1.1);
	ExchangeRate szl = new ExchangeRate("SZL", "AUD", 1.1666666666,1.1666666666);
	ExchangeRate sos = new ExchangeRate("SOS", "AUD", 1.08333333,1.08333333);
	ExchangeRate sdg = new ExchangeRate("SDG", "AUD", 1.0,1.0);
	ExchangeRate shp = new ExchangeRate("SHP", "AUD", 0.869565217391304,0.869565217391304);
	ExchangeRate scr = new ExchangeRate("SCR", "AUD", 0.92307692,0.92307692);
	
	ExchangeRate aud_ssp = new ExchangeRate("AUD", "SSP", 0.90909090909091,0.90909090909091);
	ExchangeRate aud_szl = new ExchangeRate("AUD", "SZL", 0.85714286,0.85714286);
	ExchangeRate aud_sos = new ExchangeRate("AUD", "SOS", 0.92307692,0.92307692);
	ExchangeRate aud_sdg = new ExchangeRate("AUD", "SDG", 1.0,1.0);
	ExchangeRate aud_shp = new ExchangeRate("AUD", "SHP", 1.15,1.15);
	ExchangeRate aud_scr = new ExchangeRate("AUD", "SCR", 1.0833333333,1.0833333333);
	
	rates.put("SSP", createList(ssp));
	rates.put("SZL", createList(szl));
	rates.put("SOS", createList(sos));
	rates.put("SDG", createList(sdg));
	rates.put("SHP", createList(shp));
	rates.put("SCR", createList(scr));
	// Each direction is the reciprocal of the other, for example AUD to SHP is 1.15 and SHP to AUD
	// is 1/1.15, about 0.8696.
	rates.put("AUD", createList(aud_ssp, aud_szl, aud_sos, aud_sdg, aud_shp, aud_scr));
}

}
