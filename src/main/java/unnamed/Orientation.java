package unnamed;

/**
 * Orientation détectée de la tablette.<br>
 * L'orientation peut être connue par appel de <code>NotificationHelper.getOrientation(context)</code>
 */
public enum Orientation
{
	/** Orientation non déterminée */
	UNDEFINED,
	/** Orientation portrait détectée */
	PORTRAIT,
	/** Orientation paysage détectée */
	PAYSAGE
}
