package com.telberio.mfs.common.net;

/**
 * TCPServerのイベント通知。子クラスで必要なものをoverrideする。
 * */
public interface ITCPServer {
	/**
	 * サーバーの待ち受けが開始された後に呼ばれる。
	 * */
	void onTCPServerStarted();

	/**
	 * サーバーが停止した後に呼ばれる。
	 * */
	void onTCPServerTerminated();

	/**
	 * 接続を受け付け、その受信ループを開始した後に呼ばれる。
	 * */
	void onTCPConnectionAccepted(TCPDataHandler dataHandler);
}
