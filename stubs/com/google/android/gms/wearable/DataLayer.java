// Part of the stand-in for Google Play services' Wearable data layer: serves DataApi, MessageApi and
// NodeApi in this one process. Items are kept by path; puts, deletes and messages go to the running
// WearableListenerServices on one worker thread, in order. The one peer node is the app's other half.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class DataLayer implements DataApi, MessageApi, NodeApi {
    static final DataLayer INSTANCE = new DataLayer();

    static final String LOCAL_NODE_ID = "local-node";
    static final String PEER_NODE_ID = "peer-node";
    private static final Status SUCCESS = new Status(0);
    // WearableStatusCodes.TARGET_NODE_NOT_CONNECTED
    private static final Status NOT_CONNECTED = new Status(4000, "Target node not connected");
    private static final Node PEER = new Node() {
        @Override
        public String getId() {
            return PEER_NODE_ID;
        }

        @Override
        public String getDisplayName() {
            return "Peer";
        }
    };

    private final Map<String, Item> items = new HashMap<String, Item>();
    private final List<WearableListenerService> listeners = new CopyOnWriteArrayList<WearableListenerService>();
    private final AtomicInteger requestIds = new AtomicInteger();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "WearableListenerService");
            thread.setDaemon(true);
            return thread;
        }
    });

    void register(WearableListenerService service) {
        listeners.add(service);
    }

    void unregister(WearableListenerService service) {
        listeners.remove(service);
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        String path = request.getUri().getPath();
        final Item item = new Item(new Uri.Builder().scheme("wear").authority(LOCAL_NODE_ID).path(path).build(),
                request.dataMap);
        synchronized (items) {
            items.put(path, item);
            // Every put raises a changed event here, even when the data equals the stored item's,
            // whereas the real data layer reports only items whose data changed.
            deliver(new Event(DataEvent.TYPE_CHANGED, item));
        }
        return PendingResults.<DataItemResult>immediatePendingResult(new DataItemResult() {
            @Override
            public Status getStatus() {
                return SUCCESS;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }
        });
    }

    // Deletes the item at the uri's path (of any node when the uri names none).
    @Override
    public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
        int deleted = 0;
        String host = uri.getHost();
        synchronized (items) {
            Iterator<Item> it = items.values().iterator();
            while (it.hasNext()) {
                Item item = it.next();
                if (item.uri.getPath().equals(uri.getPath()) && (host == null || host.equals(item.uri.getHost()))) {
                    it.remove();
                    deleted++;
                    deliver(new Event(DataEvent.TYPE_DELETED, item));
                }
            }
        }
        final int count = deleted;
        return PendingResults.<DeleteDataItemsResult>immediatePendingResult(new DeleteDataItemsResult() {
            @Override
            public Status getStatus() {
                return SUCCESS;
            }

            @Override
            public int getNumDeleted() {
                return count;
            }
        });
    }

    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
        return PendingResults.<GetFdForAssetResult>immediatePendingResult(new GetFdForAssetResult() {
            @Override
            public Status getStatus() {
                return SUCCESS;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(asset.data);
            }
        });
    }

    // Messages to either node reach the running listeners; the source is the other node.
    @Override
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, final String nodeId,
            final String path, byte[] data) {
        final boolean known = PEER_NODE_ID.equals(nodeId) || LOCAL_NODE_ID.equals(nodeId);
        final int requestId = known ? requestIds.incrementAndGet() : -1;
        if (known) {
            final byte[] payload = data == null ? null : data.clone();
            final String source = PEER_NODE_ID.equals(nodeId) ? LOCAL_NODE_ID : PEER_NODE_ID;
            final MessageEvent message = new MessageEvent() {
                @Override
                public int getRequestId() {
                    return requestId;
                }

                @Override
                public String getPath() {
                    return path;
                }

                @Override
                public byte[] getData() {
                    return payload;
                }

                @Override
                public String getSourceNodeId() {
                    return source;
                }
            };
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    for (WearableListenerService service : listeners) {
                        service.onMessageReceived(message);
                    }
                }
            });
        }
        return PendingResults.<SendMessageResult>immediatePendingResult(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return known ? SUCCESS : NOT_CONNECTED;
            }

            @Override
            public int getRequestId() {
                return requestId;
            }
        });
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return PendingResults.<GetConnectedNodesResult>immediatePendingResult(new GetConnectedNodesResult() {
            @Override
            public Status getStatus() {
                return SUCCESS;
            }

            @Override
            public List<Node> getNodes() {
                // Always the one fixed peer here, whereas the real API lists the nodes actually
                // connected, which may be none.
                return Collections.singletonList(PEER);
            }
        });
    }

    // Each running listener gets its own buffer holding the one event.
    private void deliver(final DataEvent event) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                for (WearableListenerService service : listeners) {
                    List<DataEvent> events = new ArrayList<DataEvent>();
                    events.add(event);
                    service.onDataChanged(new DataEventBuffer(events));
                }
            }
        });
    }

    // Items and events never change, so freezing returns them as they are.
    static final class Item implements DataItem {
        final Uri uri;
        final DataMap dataMap;

        Item(Uri uri, DataMap dataMap) {
            this.uri = uri;
            this.dataMap = dataMap;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return null;
        }

        @Override
        public DataItem freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    private static final class Event implements DataEvent {
        private final int type;
        private final DataItem item;

        Event(int type, DataItem item) {
            this.type = type;
            this.item = item;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public DataEvent freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}
