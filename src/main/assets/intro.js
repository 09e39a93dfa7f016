// Keeps the choice in localStorage under key and marks its button.
function choose(button, key) {
    localStorage.setItem(key, button.textContent);
    document.querySelectorAll('.chosen').forEach(function (other) { other.className = ''; });
    button.className = 'chosen';
}
