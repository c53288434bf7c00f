package standin;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid;
 * only a test's own call to setPaid changes that.
 */
public class StoreBilling {
	private static boolean paid = false;

	public static boolean purchase() {
		return paid;
	}

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}
}
