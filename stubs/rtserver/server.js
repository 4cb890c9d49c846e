// Stand-in for the real-time server that com.fentanex.rt.lib.rootiRTService talks to over
// socket.io (the real server can't be had). It listens on loopback and does the events the
// service emits and listens for:
//   connection ?userId=ID&token=T  -> user:confirm {message: ID} (token:error without a token);
//                                     friends who listed ID get friend:status:update online
//   friends:init {friendIds: [...]} -> friends:init [{friendId, status}]   (online / offline)
//   friends:check                   -> friends:check [{friendId, status}]
//   my-start:receive:start / :stop  -> the same event {success: true}; while started, the user
//                                     gets the my-start:data of each user on their friend list
//   my-start:data {bpm, ...}        -> my-start:data {friendId: sender, bpm, ...} to them
//   disconnect                      -> friends who listed ID get friend:status:update offline
// The app reaches it through the setting wme.rt.server (http://127.0.0.1:PORT).
// Run: node server.js [port]   (0 or none: a free port); it prints "rt server at URL".
const http = require('http');
const io = require('socket.io');

const server = http.createServer();
const rt = io(server);
const users = new Map(); // userId -> {socket, friends, receiving}

function statuses(user) {
  return user.friends.map(id => ({ friendId: id, status: users.has(id) ? 'online' : 'offline' }));
}

function tellFriendsOf(userId, event, data) {
  for (const [id, user] of users) {
    if (id !== userId && user.friends.includes(userId)) {
      user.socket.emit(event, data);
    }
  }
}

rt.on('connection', socket => {
  const query = socket.handshake.query;
  const userId = query.userId;
  if (!userId || !query.token) {
    socket.emit('token:error', { message: 'invalid token' });
    socket.disconnect(true);
    return;
  }
  const me = { socket, friends: [], receiving: false };
  users.set(userId, me);
  socket.emit('user:confirm', { message: userId });
  tellFriendsOf(userId, 'friend:status:update', { friendId: userId, status: 'online' });

  socket.on('friends:init', data => {
    me.friends = (data && data.friendIds) || [];
    socket.emit('friends:init', statuses(me));
  });
  socket.on('friends:check', () => socket.emit('friends:check', statuses(me)));
  socket.on('my-start:receive:start', () => {
    me.receiving = true;
    socket.emit('my-start:receive:start', { success: true });
  });
  socket.on('my-start:receive:stop', () => {
    me.receiving = false;
    socket.emit('my-start:receive:stop', { success: true });
  });
  socket.on('my-start:data', data => {
    for (const [id, user] of users) {
      if (id !== userId && user.receiving && user.friends.includes(userId)) {
        user.socket.emit('my-start:data', Object.assign({}, data, { friendId: userId }));
      }
    }
  });
  socket.on('disconnect', () => {
    if (users.get(userId) === me) {
      users.delete(userId);
      tellFriendsOf(userId, 'friend:status:update', { friendId: userId, status: 'offline' });
    }
  });
});

server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
  console.log('rt server at http://127.0.0.1:' + server.address().port);
});
