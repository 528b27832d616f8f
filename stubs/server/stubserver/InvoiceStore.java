package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The invoices the replaced tax sites know (invoices.tsv: one invoice a line, name=value columns;
 * `site` names the site that holds it, `fpdm` and `fphm` are its code and number). Each site's
 * handler answers from these and the request.
 */
public final class InvoiceStore {
	private static final List<Map<String, String>> INVOICES = load();

	private InvoiceStore() {
	}

	/** The invoice of that site with that code and number, or null when the site has none. */
	public static Map<String, String> find(String site, String fpdm, String fphm) {
		for (Map<String, String> invoice : INVOICES) {
			if (invoice.get("site").equals(site) && invoice.get("fpdm").equals(fpdm)
					&& invoice.get("fphm").equals(fphm)) {
				return invoice;
			}
		}
		return null;
	}

	/** Every invoice of a site, in file order. */
	public static List<Map<String, String>> of(String site) {
		List<Map<String, String>> invoices = new ArrayList<Map<String, String>>();
		for (Map<String, String> invoice : INVOICES) {
			if (invoice.get("site").equals(site)) {
				invoices.add(invoice);
			}
		}
		return invoices;
	}

	private static List<Map<String, String>> load() {
		List<Map<String, String>> invoices = new ArrayList<Map<String, String>>();
		for (String[] columns : StubServer.table("invoices.tsv")) {
			Map<String, String> invoice = new LinkedHashMap<String, String>();
			for (String column : columns) {
				String[] kv = column.split("=", 2);
				invoice.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			invoices.add(invoice);
		}
		return invoices;
	}
}
