package stubserver;

/** A replaced server: answers the requests sent to the hosts it is registered for in sites.tsv. */
public interface Site {
	Response handle(Request request) throws Exception;
}
