/**
 * Declares module jakarta.el, which exports its package and uses ExpressionFactory service
 * providers.
 */
module jakarta.el {
	requires transitive java.desktop;
	exports jakarta.el;
	uses jakarta.el.ExpressionFactory;
}
