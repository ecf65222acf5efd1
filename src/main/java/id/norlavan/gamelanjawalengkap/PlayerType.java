/*
 * A single-constant enum naming streaming as the only way of playing.
 */
package id.norlavan.gamelanjawalengkap;

/**
 * How a screen plays its tracks. The app only streams them through AudioService.
 */
enum PlayerType {
	STREAM
}
